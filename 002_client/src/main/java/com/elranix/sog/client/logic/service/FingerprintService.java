/*
 * Enrols a fingerprint sample for a key through the remote service and reduces the JSON reply to a
 * success flag. The raw sample bytes are Base64-encoded into a Fingerprint with its enrolment
 * time. The Fingerprint is sent in a one-element array with a PUT to a path that ends in the key
 * serial.
 */
package com.elranix.sog.client.logic.service;

import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.StatusCode;
import com.elranix.sog.client.service.BaseService;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.logic.api.Fingerprint;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;
import java.util.Base64;

import org.codehaus.jackson.type.TypeReference;

public class FingerprintService extends BaseService{

	public FingerprintService(GlamSession session) {
		super(session);
	}
	
	public boolean enrolFingerprint(int keySerial, int loggedTime, byte[] data) throws IOException{
		ServiceResult<Object, Object> result = null;
		Fingerprint fingerprint = new Fingerprint();
		fingerprint.setEnrolledOn(loggedTime);
		// Base64 turns the raw bytes into text that fits in JSON; for example, the bytes {1, 2, 3}
		// become "AQID". Null data fails here, before any request is sent.
		String base64 = Base64.getEncoder().encodeToString(data);
		fingerprint.setData(base64);
		WebResource webresource = m_Session.getClient().resource(m_Session.getUrl()).path("/fingerprint").path("/enrol/").path(Integer.toString(keySerial));
		WebResource.Builder builder = webresource.type("application/json").accept("application/json");
		// The body is an array even though it holds a single fingerprint. An HTTP status of 300 or
		// above makes Jersey throw UniformInterfaceException instead of returning text.
		String json = builder.put(String.class, new Fingerprint[]{fingerprint});
		result = m_Session.getMapper().readValue(json, new TypeReference<ServiceResult<Object, Object>>(){});
		// CREATED, OK and ACCEPTED all count as enrolled. A null reply or any other result code
		// gives false.
		return (result!=null && ( result.getResultCode() == StatusCode.CREATED.getStatusCode() || result.getResultCode() == StatusCode.OK.getStatusCode() || result.getResultCode() == StatusCode.ACCEPTED.getStatusCode()));
	}
}
