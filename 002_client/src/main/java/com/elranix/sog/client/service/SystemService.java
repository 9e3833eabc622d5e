package com.elranix.sog.client.service;

import com.elranix.glam.api.ServerStatus;
import com.elranix.krest.base.Result;
import com.elranix.sog.client.session.GlamSession;

import java.io.IOException;

import org.codehaus.jackson.type.TypeReference;

/**
 * Client for /system: tells whether the service answers.
 */
public class SystemService extends BaseService {

    public SystemService(GlamSession session) {
        super(session);
    }

    /**
     * GET /system/ping. The service's memory figures when it answers OK, else null. A refused
     * login throws UniformInterfaceException, an unreachable service ClientHandlerException.
     */
    public ServerStatus ping() throws IOException {
        String json = json(resource("/system").path("/ping")).get(String.class);
        Result<ServerStatus> response = read(json, new TypeReference<Result<ServerStatus>>() {});
        return response != null && success(response) ? response.getResult() : null;
    }
}
