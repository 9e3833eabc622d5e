/*
 * Fetches system details by sending a JSON GET to the "/system/" path under the session factory's
 * URL. The reply is decoded with the session's mapper into a Result wrapper, and its payload is
 * returned only when the result code is OK.
 */
package com.elranix.sog.service;

import com.elranix.glam.api.SystemDetails;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.StatusCode;
import com.elranix.sog.client.service.BaseService;
import com.elranix.sog.client.session.GlamSession;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;

import org.codehaus.jackson.type.TypeReference;

public class SystemDetailService extends BaseService {

    public SystemDetailService(GlamSession session) {
        super(session);
    }

    public SystemDetails getSystemDetails() throws IOException {

        SystemDetails details = null;
        Result<SystemDetails> result = null;
        WebResource webresource = m_Session.getClient().resource(
                GlamSession.GlamSessionFactory.getUrl()).path("/system").path(
                "/");
        String json = webresource.type("application/json")
                .accept("application/json").get(
                        String.class);
        // A reply that cannot be mapped makes readValue throw an IOException, which reaches the
        // caller.
        result = m_Session.getMapper().readValue(json,
                new TypeReference<Result<SystemDetails>>() {
                });

        // Any code other than OK yields null rather than an exception.
        if (result.getResultCode() == StatusCode.OK.getStatusCode()) {
            details = result.getResult();
        }

        return details;

    }
}
