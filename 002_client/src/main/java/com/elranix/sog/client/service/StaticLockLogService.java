/*
 * Writes static-lock event log entries to the glam REST service and reads them back. Each call
 * builds a Jersey request from the session's client, exchanges JSON, and decodes the reply with
 * the session's mapper. Adding POSTs one entry to /elstaticlock/ and reduces the reply to a
 * boolean. Querying GETs one page of entries, filtered by optional query parameters, and returns
 * that page's list.
 */
package com.elranix.sog.client.service;

import com.elranix.glam.api.EventLogStaticLock;
import com.elranix.glam.api.daemon.DEventLogStaticLock;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.StatusCode;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.client.session.GlamSession.GlamSessionFactory;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.WebResource.Builder;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StaticLockLogService extends BaseService {
	private static final Logger logger = 
			LoggerFactory.getLogger(StaticLockLogService.class);

	public StaticLockLogService(GlamSession session) {
		super(session);
	}

	/**
	 * Returns true only when the decoded result code equals OK, CREATED or ACCEPTED; a null
	 * decoded result leaves it false, and JSON decoding errors propagate as IOException instead.
	 */
	public boolean addStaticLockLogEntry(DEventLogStaticLock log) 
			throws IOException {
		boolean added = false;
		ServiceResult<DEventLogStaticLock, ServiceErrorList> result = null;

		// to get the client object for the connection
		Client	client = m_Session.getClient();
		// The base URL comes from the factory's static getUrl, whereas the query method uses the
		// session's own getUrl.
		WebResource webresource = client.resource(
				GlamSessionFactory.getUrl()).path("/elstaticlock").path("/");
		Builder builder = webresource.type("application/json").
				accept("application/json");
		// POST
		String response = builder.post(String.class, log);

		if(logger.isDebugEnabled()) {
			logger.debug("Response: "+ response);
		}
		result = m_Session.getMapper().readValue(response, 
				new TypeReference<ServiceResult<DEventLogStaticLock, 
				ServiceErrorList>>(){});
		if(result != null) {
			added = result.getResultCode() == StatusCode.OK.getStatusCode()
					|| result.getResultCode() == StatusCode.CREATED.getStatusCode()
					|| result.getResultCode() == StatusCode.ACCEPTED.getStatusCode();
		}
		return added;
	}
	
	/**
	 * Defaults to the first page of at most 100 entries: limit 100, offset 0.
	 */
	public List<EventLogStaticLock> getLogEntries(String apId, String ohId, 
			Integer start, Integer end, String eventIds) throws IOException {
		return getLogEntries(100, 0, apId, ohId, start, end, eventIds);
	}
	
	/**
	 * Any null filter is left out of the query string; start and end go as decimal text and
	 * eventIds verbatim, with ohId sent as usrId. For example limit 20, offset 40 and apId "A"
	 * give ?limit=20&offset=40&accessPointId=A.
	 */
	@SuppressWarnings("unchecked")
	public List<EventLogStaticLock> getLogEntries(int limit, int offset, 
			String apId, String ohId, Integer start, Integer end, 
			String eventIds) throws IOException {
		List<EventLogStaticLock> logs = null;
		Result<PaginationList<EventLogStaticLock>> result = null;

		// to get the client object for the connection
		Client	client = m_Session.getClient();
		WebResource webresource = client.resource(
				m_Session.getUrl()).path("/elstaticlock").path("/")
				.queryParam("limit", Integer.toString(limit))
				.queryParam("offset", Integer.toString(offset));
		if(apId != null) {
			// Jersey's queryParam returns a new WebResource rather than changing this one, so each
			// reassignment is needed to keep the parameter.
			webresource = webresource.queryParam("accessPointId", apId);
		}
		if(ohId != null) {
			webresource = webresource.queryParam("usrId", ohId);
		}
		if(start != null) {
			webresource = webresource.queryParam("start", 
					Integer.toString(start));
		}		
		if(end != null) {
			webresource = webresource.queryParam("end", Integer.toString(end));
		}		
		if(eventIds != null) {
			webresource = webresource.queryParam("eventId", eventIds);
		}		
		
		Builder builder = webresource.type("application/json").
				accept("application/json");
		// GET
		String response = builder.get(String.class);

		if(logger.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append("getLogEntries response: ").append(response);
			logger.debug(sb.toString());
		}
		result = m_Session.getMapper().readValue(response, 
				new TypeReference<Result<PaginationList<EventLogStaticLock>>>(){});
		
		// When the decoded result is null or not successful, null is returned, which callers must
		// tell apart from an empty page.
		if((result != null) && success(result)) {
			logs = result.getResult().getList();
		}
		return logs;
	}
}
