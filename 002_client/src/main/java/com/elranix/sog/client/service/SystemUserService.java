/*
 * Looks up system users by user name through GET /systemuser/. The request goes to the session's
 * own URL rather than the factory URL used by the key and transaction services. It returns the
 * mapped page list, or null when success() rejects the reply.
 */
package com.elranix.sog.client.service;

import com.elranix.glam.api.SogSystemUser;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.sog.client.session.GlamSession;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemUserService extends BaseService {
    private static final Logger logger = LoggerFactory.getLogger(SystemUserService.class);
    public SystemUserService(GlamSession session) {
        super(session);
    }
    /**
     * No limit or offset is sent, so the page size is left to the server and only that one page is
     * read.
     */
    public List<SogSystemUser> findByUsername(String username) throws IOException {
        List<SogSystemUser> users = null;
        Result<PaginationList<SogSystemUser>> result = null;
        WebResource resource = m_Session.getClient()
                .resource(m_Session.getUrl())
                .path("/systemuser")
                .path("/")
                .queryParam("userName",username)
                .queryParam("incPwd","true");
        String json = resource.type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).get(String.class);
        result = m_Session.getMapper().readValue(json, new TypeReference<Result<PaginationList<SogSystemUser>>>() {});
        // A refused reply leaves users null rather than empty, so callers must null-check.
        if(result != null && success(result)) {
            users = result.getResult().getList();
        }
        return users;
    }
}
