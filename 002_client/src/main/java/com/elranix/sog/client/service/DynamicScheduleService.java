/*
 * Looks up the dynamic schedule for a key with a GET that carries aoSerialNo and apRfId as query
 * parameters. It returns the DSchedule only when the reply's result code is OK. Any other code is
 * logged at info level and gives null, as does a null reply.
 */
package com.elranix.sog.client.service;

import com.elranix.glam.api.daemon.DSchedule;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.StatusCode;
import com.elranix.sog.client.session.GlamSession;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;

import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicScheduleService extends BaseService {
	private static final Logger logger = LoggerFactory.getLogger(DynamicScheduleService.class);
	
	public DynamicScheduleService(GlamSession session) {
		super(session);
	}

	public DSchedule findDynamicSchedule(int aoSerialNo, long apRfId) throws IOException{
		DSchedule sched = null;
		// The base URL comes from the static GlamSession.GlamSessionFactory.getUrl() rather than
		// this session's getUrl(), while the client and mapper still come from the session. For
		// example, aoSerialNo 42 and apRfId 7 add "?aoSerialNo=42&apRfId=7".
		WebResource webresource = m_Session.getClient().resource(GlamSession.GlamSessionFactory.getUrl()).path("/dynamic").path("/for/key")
				.queryParam("aoSerialNo", Integer.toString(aoSerialNo))
				.queryParam("apRfId", Long.toString(apRfId));
		String json = webresource.accept("application/json").get(String.class);		
		Result<DSchedule> result = m_Session.getMapper().readValue(json, new TypeReference<Result<DSchedule>>(){});
		if ( result != null ){
			// A non-OK code does not throw: the caller sees null and cannot tell it apart from a
			// null reply.
			if( result.getResultCode() == StatusCode.OK.getStatusCode() ){
				sched = result.getResult();
			}else {
				if ( logger.isInfoEnabled() ){
					logger.info("Dynamic scheduling might be disabled. " + result.getResultMessage());
				}
			}
		}
		return sched;
	}
}
