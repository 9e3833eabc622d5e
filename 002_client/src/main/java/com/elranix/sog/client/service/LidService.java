package com.elranix.sog.client.service;

import com.elranix.glam.api.Lid;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.client.session.GlamSession;

import java.io.IOException;

import org.codehaus.jackson.type.TypeReference;

/**
 * Client for /lid: tracking points reported by tracker keys.
 */
public class LidService extends BaseService {

    public LidService(GlamSession session) {
        super(session);
    }

    /** POST /lid/. The service result is returned unchecked. */
    public ServiceResult<Lid, ServiceErrorList> addLid(Lid lid) throws IOException {
        String json = json(resource("/lid").path("/")).post(String.class, lid);
        return read(json, new TypeReference<ServiceResult<Lid, ServiceErrorList>>() {});
    }
}
