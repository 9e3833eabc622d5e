/*
 * Sends one fingerprint sample for a key to the server's enrol endpoint and reports whether the
 * server took it. The raw bytes are Base64-encoded into a Fingerprint with its enrolment time,
 * sent by PUT as a one-element JSON array, and the JSON reply is parsed into a ServiceResult whose
 * code sets the returned boolean.
 */
package com.elranix.sog.client.service;

import com.elranix.sog.logic.api.Fingerprint;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.StatusCode;
import com.elranix.sog.client.session.GlamSession;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;
import java.util.Base64;

import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.type.TypeReference;

public class FingerprintService extends BaseService {

	public FingerprintService(GlamSession session) {
		super(session);
	}

	public boolean enrolFingerprint(int keySerial, int loggedTime, byte[] data) throws IOException {

		ServiceResult<Object, Object> result = null;
		String response = null;

		Fingerprint fingerprint = new Fingerprint();
		fingerprint.setEnrolledOn(loggedTime);
		// Base64 text lets the raw bytes travel inside JSON; null data makes the encoder throw.
		String dataString = Base64.getEncoder().encodeToString(data);
		fingerprint.setData(dataString);

		// For key 42 the request targets the fingerprint enrol path ending in 42.
		WebResource webResource = m_Session.getClient().resource(m_Session.getUrl()).path("/fingerprint").path("/enrol/")
				.path(Integer.toString(keySerial));
		// The body is an array even though it holds only one fingerprint.
		response = webResource.type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON)
				.put(String.class, new Fingerprint[] { fingerprint });

		// A reply Jackson cannot parse surfaces as an IOException to the caller.
		result = m_Session.getMapper().readValue(response,
				new TypeReference<ServiceResult<Object, Object>>() {
				});

		// Created, OK and accepted all count as success; any other code, or a null result, gives
		// false.
		return (result != null) && (result.getResultCode() == StatusCode.CREATED.getStatusCode()
				|| result.getResultCode() == StatusCode.OK.getStatusCode() || result.getResultCode() == StatusCode.ACCEPTED.getStatusCode());
	}

}
