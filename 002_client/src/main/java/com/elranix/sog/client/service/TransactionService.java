package com.elranix.sog.client.service;

import com.elranix.glam.api.Transaction;
import com.elranix.glam.api.daemon.DSchedule;
import com.elranix.glam.api.daemon.DTransaction;
import com.elranix.glam.utils.TimeUtils;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.StatusCode;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.client.session.GlamSession.GlamSessionFactory;
import com.elranix.sog.logic.api.FingerprintSchedule;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.WebResource.Builder;

import java.io.IOException;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.type.TypeReference;

/**
 * Client for the "/transaction" resource. Each finder sends a GET that accepts JSON and parses the
 * reply with the session mapper. The list finders return null when the reply code is not OK.
 */
public class TransactionService extends BaseService {

	public TransactionService(GlamSession session) {
		super(session);
	}
	
	/**
	 * Service call to query for all key transactions based on key ID.
	 */
	@SuppressWarnings("unchecked")
	public List<Transaction> findKeyTransactionsById(String keyId) 
			throws IOException {
		List<Transaction> logs = null;
		Result<PaginationList<Transaction>> result = null;

		// to get the client object for the connection
		Client client = m_Session.getClient();
		WebResource webresource = client.resource(GlamSessionFactory.getUrl())
				.path("/transaction").path("/for/key/id/").path(keyId);
		// Set accept as JSON
		Builder builder = webresource.accept(MediaType.APPLICATION_JSON);
		// GET 
		String response = builder.get(String.class);
		result = m_Session.getMapper().
				readValue(response, new TypeReference<Result<PaginationList<
				Transaction>>>(){});
		// Only result code 200 yields the list. Any other code, or a null parse, returns null.
		if ((result != null) && (result.getResultCode() == StatusCode.OK.getStatusCode())) {
			logs = result.getResult().getList();
		}
		return logs;
	}
	
	/**
	 * Service call to query for all key transactions based on Serial Number.
	 */
	@SuppressWarnings("unchecked")
	public List<DTransaction> findKeyTransactionsBySerial(int keySerialNo, 
			Date time) throws IOException {
		List<DTransaction> logs = null;
		Result<PaginationList<DTransaction>> result = null;

		// to get the client object for the connection
		Client	client = m_Session.getClient();
		// The serial goes into the path as its decimal string, so serial 42 requests
		// ".../for/key/serial/42". The time is passed as a query parameter formatted by
		// TimeUtils.getStringFromDate.
		WebResource webresource = client.resource(
				GlamSessionFactory.getUrl()).path("/transaction")
				.path("/for/key/serial/").path(Integer.toString(keySerialNo))
				.queryParam("time", TimeUtils.getStringFromDate(time));
		// Set accept as JSON
		Builder builder = webresource.accept(MediaType.APPLICATION_JSON);
		// GET 
		String response = builder.get(String.class);
		result = m_Session.getMapper().readValue(response, 
				new TypeReference<Result<PaginationList<DTransaction>>>(){});
		if((result != null) && 
				(result.getResultCode() == StatusCode.OK.getStatusCode())) {
			logs = result.getResult().getList();
		}
		return logs;
	}
	
	/**
	 * Queries as of the current time, read when this overload is called.
	 */
	public List<DTransaction> findKeyTransactionsBySerial(int keySerialNo) 
			throws IOException {
		return findKeyTransactionsBySerial(keySerialNo, 
				Calendar.getInstance().getTime());
	}

	/**
	 * Service call to query for the latest key transactions based on Serial 
	 * Number.
	 */
	@SuppressWarnings("unchecked")
	public List<DSchedule> findLatestKeyTransactionsBySerial(int keySerialNo,
			Date time) throws IOException {
		List<DSchedule> logs = null;
		Result<PaginationList<DSchedule>> result = null;

		// to get the client object for the connection
		Client	client = m_Session.getClient();
		// Same request shape as the full serial query, but under the "latest" path, and the result
		// parses as schedules.
		WebResource webresource = client.resource(
				GlamSessionFactory.getUrl()).path("/transaction")
				.path("/for/key/serial/latest/").path(Integer.toString(keySerialNo))
				.queryParam("time", TimeUtils.getStringFromDate(time));
		// Set accept as JSON
		Builder builder = webresource.accept(MediaType.APPLICATION_JSON);
		// GET 
		String response = builder.get(String.class);
		result = m_Session.getMapper().readValue(response, 
				new TypeReference<Result<PaginationList<DSchedule>>>(){});
		if ((result != null) && 
				(result.getResultCode() == StatusCode.OK.getStatusCode())) {
			logs = result.getResult().getList();
		}
		return logs;
	}

	public List<DSchedule> findLatestKeyTransactionsBySerial(int keySerialNo) 
			throws IOException {
		return findLatestKeyTransactionsBySerial(keySerialNo, 
				Calendar.getInstance().getTime());
	}

	/**
	 * Service call to query for all mobile key transactions based on Serial 
	 * Number. For a POS based transaction request, use
	 * findLocationBasedKeyTransactionsBySerial.
	 */
	@SuppressWarnings("unchecked")
	public List<DSchedule> findMobileKeyTransactionsBySerial(int keySerialNo,
			Date time) throws IOException {
		List<DSchedule> logs = null;
		Result<PaginationList<DSchedule>> result = null;

		// to get the client object for the connection
		Client	client = m_Session.getClient();
		// Mobile-only path. POS requests use the "pos" path of the location-based finder.
		WebResource webresource = client.resource(
				GlamSessionFactory.getUrl()).path("/transaction")
				.path("/for/key/serial/mobile/").path(Integer.toString(keySerialNo))
				.queryParam("time", TimeUtils.getStringFromDate(time));
		// Set accept as JSON
		Builder builder = webresource.accept(MediaType.APPLICATION_JSON);
		// GET 
		String response = builder.get(String.class);
		result = m_Session.getMapper().readValue(response, 
				new TypeReference<Result<PaginationList<DSchedule>>>(){});
		if ((result != null) && 
				(result.getResultCode() == StatusCode.OK.getStatusCode())) {
			logs = result.getResult().getList();
		}
		return logs;
	}

	public List<DSchedule> findMobileKeyTransactionsBySerial(int keySerialNo) 
			throws IOException {
		return findMobileKeyTransactionsBySerial(keySerialNo, 
				Calendar.getInstance().getTime());
	}

	/**
	 * Service call to query for POS location based key transactions based on 
	 * Serial Number.
	 */
	@SuppressWarnings("unchecked")
	public List<DSchedule> findLocationBasedKeyTransactionsBySerial(
			int keySerialNo, Date time) 
			throws IOException {
		List<DSchedule> logs = null;
		Result<PaginationList<DSchedule>> result = null;

		// to get the client object for the connection
		Client	client = m_Session.getClient();
		WebResource webresource = client.resource(
				GlamSessionFactory.getUrl()).path("/transaction")
				.path("/for/key/serial/pos/").path(Integer.toString(keySerialNo))
				.queryParam("time", TimeUtils.getStringFromDate(time));
		// Set accept as JSON
		Builder builder = webresource.accept(MediaType.APPLICATION_JSON);
		// GET 
		String response = builder.get(String.class);	
		result = m_Session.getMapper().readValue(response, 
				new TypeReference<Result<PaginationList<DSchedule>>>(){});
		if ((result != null) && 
				(result.getResultCode() == StatusCode.OK.getStatusCode())) {
			logs = result.getResult().getList();
		}
		return logs;
	}

	public List<DSchedule> findLocationBasedKeyTransactionsBySerial(
			int keySerialNo) throws IOException {
		return findLocationBasedKeyTransactionsBySerial(keySerialNo, 
				Calendar.getInstance().getTime());
	}

	/**
	 * Service call to query for fingerprint based key transactions based on 
	 * Serial Number. The fingerprint data is sent Base64 encoded; the returned
	 * schedules and fingerprints are copied into a new FingerprintSchedule.
	 * Returns null if the fingerprint data cannot be encoded.
	 */
	@SuppressWarnings("unchecked")
	public FingerprintSchedule findKeyTransactionsByFingerprint(byte[] fingerData, 
			int keySerialNo, Date time) 
			throws IOException {
		// Base64 turns every 3 bytes into 4 characters, padding with '=', so a 10-byte print is
		// sent as 16 characters.
		String base64Fingerprint = null;

		// A null array makes the encoder throw NullPointerException. It is caught here, so the
		// method returns null without sending a request.
		try {
			base64Fingerprint = Base64.getEncoder().encodeToString(fingerData);
		} catch(Exception ex) {
			return null;
		}

		// Created before the call, so a reply that is not OK, or does not parse to a result, still
		// returns an empty FingerprintSchedule. The encoding failure above is the only path that
		// returns null.
		FingerprintSchedule fingerprintSchedule = new FingerprintSchedule();
		Result<FingerprintSchedule> result = null;
		// to get the client object for the connection
		Client	client = m_Session.getClient();
		WebResource webresource = client.resource(
				GlamSessionFactory.getUrl()).path("/transaction")
				.path("/for/key/fingerprint/").path(Integer.toString(keySerialNo))
				.queryParam("print", base64Fingerprint)
				.queryParam("time", TimeUtils.getStringFromDate(time));
		// Set accept as JSON
		Builder builder = webresource.accept(MediaType.APPLICATION_JSON);
		// GET 
		String response = builder.get(String.class);	
		result = m_Session.getMapper().readValue(response, 
				new TypeReference<Result<FingerprintSchedule>>(){});
		if ((result != null) && 
				(result.getResultCode() == StatusCode.OK.getStatusCode())) {
			// Schedules and fingerprints are copied into the local object rather than returning
			// the parsed result itself.
			fingerprintSchedule.setSchedules(result.getResult().getSchedules());
			fingerprintSchedule.setFingerprints(
					result.getResult().getFingerprints());
		}
		return fingerprintSchedule;
	}

	/**
	 * Uses the current time, read when this overload is called.
	 */
	public FingerprintSchedule findKeyTransactionsByFingerprint(
			byte[] fingerData, int keySerialNo) throws IOException {
		return findKeyTransactionsByFingerprint(fingerData, keySerialNo, 
				Calendar.getInstance().getTime());
	}	
}
