/*
 * Test double for the site transaction service that answers lookups from one JSON document given
 * at construction. Each query parses that document again into a paginated result and hands it to
 * the inherited parseResult, so every serial number or fingerprint yields the same transactions.
 * The paged overloads ignore limit and offset and delegate to the plain ones.
 */
package com.elranix.sog.mock;

import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.sog.client.exception.FingerprintException;
import com.elranix.sog.client.exception.TransactionException;
import com.elranix.sog.client.service.ISiteTransactionService;
import com.elranix.sog.client.service.SiteTransactionService;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.logic.api.SiteTransactionDetails;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

public class MockSiteTransactionService extends SiteTransactionService implements ISiteTransactionService {

	private String jsonData;
	
	public MockSiteTransactionService(String jsonData) {
		// The base class gets a fresh GlamSession, whose mapper the lookups use to parse jsonData.
		super(new GlamSession());
		
		this.jsonData = jsonData;
	}
	
	public void setup() {
		// Do nothing.
	}
	
	@Override
	public List<SiteTransactionDetails> findKeyTransactionsBySerial(
			int keySerialNo) throws TransactionException,
			FingerprintException, IOException {
		
		// The anonymous TypeReference keeps the full generic type, so the JSON is read as a Result
		// of a PaginationList; malformed JSON surfaces as an IOException.
		Result<PaginationList<SiteTransactionDetails>> response = 
				m_Session.getMapper().readValue(jsonData, 
						                        new TypeReference<Result<PaginationList<SiteTransactionDetails>>>(){});
		
		List<SiteTransactionDetails> transactions = parseResult(response);
		
		// Fingerprints are cleared only on the serial lookup; the fingerprint lookup returns them
		// as parsed.
		for (SiteTransactionDetails t : transactions) {
			t.setFingerprints(null);
		}		
			
		return transactions;
	}

	public List<SiteTransactionDetails> findKeyTransactionsBySerial(int limit, int offset, int keySerialNo) 
			throws TransactionException, FingerprintException, IOException {

		return this.findKeyTransactionsBySerial(keySerialNo);
		
	}

	@Override
	public List<SiteTransactionDetails> findKeyTransactionsByFingerprint(
			byte[] fingerData, Integer keySerialNo) throws TransactionException,
			FingerprintException, IOException {

		Result<PaginationList<SiteTransactionDetails>> response = 
					m_Session.getMapper().readValue(jsonData, 
							                        new TypeReference<Result<PaginationList<SiteTransactionDetails>>>(){});
			
		List<SiteTransactionDetails> transactions = parseResult(response);
				
		return transactions;
		
	}
	
	public List<SiteTransactionDetails> findKeyTransactionsByFingerprint(int limit, int offset, byte[] fingerData,
			Integer keySerialNo) 
			throws TransactionException, FingerprintException, IOException {

		return this.findKeyTransactionsByFingerprint(fingerData, keySerialNo);
		
	}
	
	/**
	 * Reports true for any key, without reading jsonData.
	 */
	@Override
	public boolean noSiteTransactionsSentToKey(int keySerialNo, boolean checkOnly) throws IOException {
		return true;
		
	}

}
