package com.elranix.sog.client.service;

import com.elranix.glam.api.LockState;
import com.elranix.glam.api.daemon.DEventLogStaticLock;
import com.elranix.glam.api.daemon.DLock;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.client.session.GlamSession;

import java.io.IOException;

import org.codehaus.jackson.type.TypeReference;

/**
 * Client for /lock: the locks keys report, their state and replacements. The update calls return
 * true when the service accepted the change.
 */
public class LockService extends BaseService {

    private static final TypeReference<Result<DLock>> LOCK_RESULT = new TypeReference<Result<DLock>>() {};

    public LockService(GlamSession session) {
        super(session);
    }

    /**
     * GET /lock/find?rfId&serialNo: the lock with that tag, else the one with that serial. Null when
     * the service knows neither.
     */
    public DLock findLockByRfOrSerial(long rfId, int serialNo) throws IOException {
        String json = json(resource("/lock").path("/find")
                .queryParam("rfId", Long.toString(rfId))
                .queryParam("serialNo", Integer.toString(serialNo))).get(String.class);
        Result<DLock> response = read(json, LOCK_RESULT);
        return response != null && success(response) ? response.getResult() : null;
    }

    /** POST /lock/?keySerialNo: a lock first seen by that key. The service result is returned unchecked. */
    public ServiceResult<DLock, ServiceErrorList> addLock(DLock lock, int keySerialNo) throws IOException {
        String json = json(resource("/lock").path("/").queryParam("keySerialNo", Integer.toString(keySerialNo)))
                .post(String.class, lock);
        return read(json, new TypeReference<ServiceResult<DLock, ServiceErrorList>>() {});
    }

    /** The key saw the lock's serial with another tag. */
    public boolean possibleLatchReplacement(String lockId, DEventLogStaticLock log) throws IOException {
        return put(resource("/lock").path(lockId).path("/replacement/latch"), log);
    }

    /** The key saw the lock's tag with another serial. */
    public boolean possibleLockReplacement(String lockId, DEventLogStaticLock log) throws IOException {
        return put(resource("/lock").path(lockId).path("/replacement/lock"), log);
    }

    /** Serial and tag match again while a replacement is pending. */
    public boolean checkReplacement(String lockId, DEventLogStaticLock log) throws IOException {
        return put(resource("/lock").path(lockId).path("/replacement/check"), log);
    }

    /** PUT /lock/location?time: the lock's position as seen at time. */
    public boolean updateLocation(DLock lock, int time) throws IOException {
        return put(resource("/lock").path("/location").queryParam("time", Integer.toString(time)), lock);
    }

    public boolean updateLockState(String lockId, LockState state) throws IOException {
        return put(resource("/lock").path(lockId).path("/state"), state);
    }

    public boolean updateLockCommissionState(String lockId, LockState state) throws IOException {
        return put(resource("/lock").path(lockId).path("/commission"), state);
    }

    public boolean updateLockLastChange(String lockId, int time) throws IOException {
        return put(resource("/lock").path(lockId).path("/lastchange").path(Integer.toString(time)), null);
    }

    private boolean put(com.sun.jersey.api.client.WebResource resource, Object body) throws IOException {
        String json = body == null ? json(resource).put(String.class) : json(resource).put(String.class, body);
        Result<DLock> response = read(json, LOCK_RESULT);
        return response != null && success(response);
    }
}
