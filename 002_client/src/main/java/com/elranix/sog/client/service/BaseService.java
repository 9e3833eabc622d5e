package com.elranix.sog.client.service;

import com.elranix.krest.base.Result;
import com.elranix.krest.base.StatusCode;
import com.elranix.sog.client.session.GlamSession;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;

import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.type.TypeReference;

/**
 * Base of the service clients: holds the session they talk through.
 */
public class BaseService {
    protected GlamSession m_Session;

    public BaseService(GlamSession session) {
        m_Session = session;
    }

    /**
     * True for 200, 201 and 202. result must be non-null.
     */
    public boolean success(Result result) {
        int code = result.getResultCode();
        return code == StatusCode.OK.getStatusCode() || code == StatusCode.CREATED.getStatusCode()
                || code == StatusCode.ACCEPTED.getStatusCode();
    }

    /** A JSON request to resource. */
    protected WebResource.Builder json(WebResource resource) {
        return resource.type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON);
    }

    /** The session's service URL followed by path. */
    protected WebResource resource(String path) {
        return m_Session.getClient().resource(m_Session.getUrl()).path(path);
    }

    protected <T> T read(String json, TypeReference<T> type) throws IOException {
        return m_Session.getMapper().readValue(json, type);
    }
}
