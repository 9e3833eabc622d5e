package com.elranix.sog.client.service;

import com.elranix.glam.api.BatteryTrend;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.client.session.GlamSession;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

/**
 * Client for /telemetry: readings a key reports about itself.
 */
public class KeyTelemetryService extends BaseService {

    public KeyTelemetryService(GlamSession session) {
        super(session);
    }

    /** POST /telemetry/battery with every trend. The service result is returned unchecked. */
    public ServiceResult<List<BatteryTrend>, ServiceErrorList> log(List<BatteryTrend> trends) throws IOException {
        String json = json(resource("/telemetry").path("/battery")).post(String.class, trends);
        return read(json, new TypeReference<ServiceResult<List<BatteryTrend>, ServiceErrorList>>() {});
    }
}
