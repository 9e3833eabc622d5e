/*
 * Wraps the /key endpoints of a REST service. Each method builds a Jersey WebResource from the
 * session's client, sends one GET, POST or PUT with JSON, reads the reply body as a string and
 * maps it with the session's Jackson mapper into a Result or ServiceResult wrapper. Most methods
 * return null or false rather than throwing when the wrapper's result code is not accepted, so
 * callers must check for that. HTTP and mapping failures still propagate, except in
 * noGpsCoordinates. The base URL comes from GlamSessionFactory, and the paged lookups and the
 * assign call fall back to the session's own URL when that is null or empty.
 */
package com.elranix.sog.client.service;

import com.elranix.glam.api.Key;
import com.elranix.glam.api.KeyConfig;
import com.elranix.glam.mobile.api.PointCoordinates;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.StatusCode;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.logic.api.KeyNotification;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;
import java.net.ConnectException;
import java.util.List;

import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.type.TypeReference;

public class KeyService extends BaseService{

    public KeyService(GlamSession session) {
        super(session);
    }

    /**
     * Looks up a key at /key/find/by/serial/{serial} and returns it only when the result code
     * equals OK. ACCEPTED or any other code gives null.
     */
    public Key keyExist(int keySerialNo) throws ConnectException, IOException, ClientHandlerException {
        Key key = null;
        WebResource resource = m_Session.getClient()
                .resource(GlamSession.GlamSessionFactory.getUrl())
                .path("/key")
                .path("/find/by/serial/").path(Integer.toString(keySerialNo));
        // The body is read as a plain string so that the TypeReference below can rebuild the
        // generic Result<Key>. The anonymous subclass is needed because generic type arguments are
        // erased at runtime.
        String json = resource.accept(MediaType.APPLICATION_JSON).get(String.class);
        Result<Key> response = m_Session.getMapper().readValue(json, new TypeReference<Result<Key>>() {});
        if(response != null) {
            if(response.getResultCode() == StatusCode.OK.getStatusCode() ) {
                key = response.getResult();
            }
        }
        return key;
    }
    /**
     * POSTs the key as JSON and returns the whole ServiceResult without checking it, so the caller
     * must inspect the result code and error list itself.
     */
    public ServiceResult<Key, ServiceErrorList> addKey(Key key) throws IOException {
        ServiceResult<Key, ServiceErrorList> result = null;
        WebResource resource = m_Session.getClient()
                .resource(GlamSession.GlamSessionFactory.getUrl())
                .path("/key")
                .path("/");

        String json = resource.type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).post(String.class,key);
        result = m_Session.getMapper().readValue(json,  new TypeReference<ServiceResult<Key, ServiceErrorList>>() {});
        return result;
    }
    /**
     * Sends the position only as query parameters on a PUT with no body. Returns true only for an
     * OK code with a non-null key in the reply.
     */
    public boolean updateKeyLocation(int keySerialNo,float longitude,float latitude) throws IOException {
        boolean exist = false;
        WebResource resource = m_Session.getClient()
                .resource(GlamSession.GlamSessionFactory.getUrl())
                .path("/key")
                .path("/updatePos")
                .queryParam("keyserialno",Integer.toString(keySerialNo))
                .queryParam("lon",Float.toString(longitude))
                .queryParam("lat",Float.toString(latitude));

        String json = resource.accept(MediaType.APPLICATION_JSON).put(String.class);

        Result<Key> response = m_Session.getMapper().readValue(json, new TypeReference<Result<Key>>() {});
        if(response != null) {
            if(response.getResultCode() == StatusCode.OK.getStatusCode() && response.getResult() != null ) {
                exist = true;
            }
        }
        return exist;
    }

    /**
     * Updates an existing Key details.
     */
    public boolean updateKey(Key key) throws IOException {
        boolean exist = false;
        WebResource resource = m_Session.getClient()
                .resource(GlamSession.GlamSessionFactory.getUrl())
                .path("/key")
                .path("/");
        String json = resource.type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).put(String.class,key);
        ServiceResult<Key, ServiceErrorList> response = m_Session.getMapper().readValue(json, new TypeReference<ServiceResult<Key, ServiceErrorList>>() {});
        if(response != null) {
            // Both OK and ACCEPTED count as success here, unlike keyExist. A reply carrying an
            // accepted code but no key still yields false.
            if((response.getResultCode() == StatusCode.OK.getStatusCode() ||
                    (response.getResultCode() == StatusCode.ACCEPTED.getStatusCode())) && response.getResult() != null ) {
                exist = true;
            }
        }
        return exist;
    }
    /**
     * PUTs the key to /key/sync/site and returns the coordinates the server sends back for OK or
     * ACCEPTED. Any other code, or a missing result, gives null.
     */
    public PointCoordinates updateKeySyncSite(Key key) throws IOException {
        PointCoordinates syncCoord = null;
        WebResource resource = m_Session.getClient()
                .resource(GlamSession.GlamSessionFactory.getUrl())
                .path("/key")
                .path("/sync/site");
        String json = resource.type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).put(String.class,key);
        Result<PointCoordinates> response = m_Session.getMapper().readValue(json, new TypeReference<Result<PointCoordinates>>() {});
        if(response != null) {
            if((response.getResultCode() == StatusCode.OK.getStatusCode() ||
                    (response.getResultCode() == StatusCode.ACCEPTED.getStatusCode())) && response.getResult() != null ) {
                syncCoord = response.getResult();
            }
        }
        return syncCoord;
    }
    /**
     * GET counterpart of updateKeySyncSite: fetches the coordinates by serial number under the
     * same OK-or-ACCEPTED rule.
     */
    public PointCoordinates checkKeySyncSite(int keySerialNo) throws IOException {
        PointCoordinates syncCoord = null;
        WebResource resource = m_Session.getClient()
                .resource(GlamSession.GlamSessionFactory.getUrl())
                .path("/key")
                .path("/sync/site/coordinates/")
                .path(Integer.toString(keySerialNo));
        String json = resource.type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).get(String.class);
        Result<PointCoordinates> response = m_Session.getMapper().readValue(json, new TypeReference<Result<PointCoordinates>>() {});
        if(response != null) {
            if((response.getResultCode() == StatusCode.OK.getStatusCode() ||
                    (response.getResultCode() == StatusCode.ACCEPTED.getStatusCode())) && response.getResult() != null ) {
                syncCoord = response.getResult();
            }
        }
        return syncCoord;
    }
    /**
     * Sets the key's transaction status to PENDING via PUT
     * /key/update/transstatus/{serial}?status=PENDING. True means the server answered OK or
     * ACCEPTED and returned a key.
     */
    public boolean keyTransactionsPending(int keySerialNo) throws  IOException {
        boolean exist = false;
        WebResource resource = m_Session.getClient()
                .resource(GlamSession.GlamSessionFactory.getUrl())
                .path("/key")
                .path("/update/transstatus/")
                .path(Integer.toString(keySerialNo))
                .queryParam("status","PENDING");
        String json = resource.type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).put(String.class);
        ServiceResult<Key, ServiceErrorList> response = m_Session.getMapper().readValue(json, new TypeReference<ServiceResult<Key, ServiceErrorList>>() {});
        if(response != null) {
            if((response.getResultCode() == StatusCode.OK.getStatusCode() ||
                    (response.getResultCode() == StatusCode.ACCEPTED.getStatusCode())) && response.getResult() != null ) {
                exist = true;
            }
        }
        return exist;
    }
    /**
     * Same call as keyTransactionsPending with status UPDATED. The two methods differ only in that
     * query value, so a change to the endpoint must be made in both.
     */
    public boolean keyTransactionsUpdated(int keySerialNo) throws  IOException {
        boolean exist = false;
        WebResource resource = m_Session.getClient()
                .resource(GlamSession.GlamSessionFactory.getUrl())
                .path("/key")
                .path("/update/transstatus/")
                .path(Integer.toString(keySerialNo))
                .queryParam("status","UPDATED");
        String json = resource.type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).put(String.class);
        ServiceResult<Key, ServiceErrorList> response = m_Session.getMapper().readValue(json, new TypeReference<ServiceResult<Key, ServiceErrorList>>() {});
        if(response != null) {
            if((response.getResultCode() == StatusCode.OK.getStatusCode() ||
                    (response.getResultCode() == StatusCode.ACCEPTED.getStatusCode())) && response.getResult() != null ) {
                exist = true;
            }
        }
        return exist;
    }
    /**
     * Asks for the first page with limit 100 and offset 0.
     */
    public List<Key> findKeyById(String id) throws IOException {
        return findKeyById(id,100,0);

    }
    /**
     * limit and offset are sent unchanged as query parameters alongside keyId.
     */
    public List<Key> findKeyById(String id,int limit,int offset) throws IOException {
        List<Key> keys = null;
        // Uses the factory URL when it is non-null and non-empty, otherwise the session's URL.
        // When the factory URL is null or empty, for example, the request goes to
        // m_Session.getUrl().
        String url = (GlamSession.GlamSessionFactory.getUrl() != null && !GlamSession.GlamSessionFactory.getUrl().isEmpty()
                ? GlamSession.GlamSessionFactory.getUrl()
                : m_Session.getUrl());
        Result<PaginationList<Key>> result = null;
        WebResource resource = m_Session.getClient()
                .resource(url)
                .path("/key")
                .path("/")
                .queryParam("keyId",id)
                .queryParam("limit",Integer.toString(limit))
                .queryParam("offset",Integer.toString(offset));
        String json = resource.type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).get(String.class);

        result = m_Session.getMapper().readValue(json, new TypeReference<Result<PaginationList<Key>>>() {});
        // Acceptance is decided by the inherited success(). On refusal the method returns null
        // rather than an empty list, so callers must null-check.
        if(result != null && success(result)) {
            keys = result.getResult().getList();
        }
        return keys;
    }
    public List<Key> findKeyByBoxNo(String boxno) throws IOException {
        // Asks for the first page with limit 100 and offset 0.
        return findKeyByBoxNo(boxno,100,0);

    }
    /**
     * Same paged query and URL fallback as findKeyById, filtered by boxNo instead of keyId.
     */
    public List<Key> findKeyByBoxNo(String boxno,int limit,int offset) throws IOException {
        List<Key> keys = null;
        String url = (GlamSession.GlamSessionFactory.getUrl() != null && !GlamSession.GlamSessionFactory.getUrl().isEmpty()
                ? GlamSession.GlamSessionFactory.getUrl()
                : m_Session.getUrl());
        Result<PaginationList<Key>> result = null;
        WebResource resource = m_Session.getClient()
                .resource(url)
                .path("/key")
                .path("/")
                .queryParam("boxNo",boxno)
                .queryParam("limit",Integer.toString(limit))
                .queryParam("offset",Integer.toString(offset));
        String json = resource.type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).get(String.class);

        result = m_Session.getMapper().readValue(json, new TypeReference<Result<PaginationList<Key>>>() {});
        if(result != null && success(result)) {
            keys = result.getResult().getList();
        }
        return keys;
    }
    public List<Key> findKeyForUser(String userId) throws IOException {
        // Asks for the first page with limit 100 and offset 0.
        return findKeyForUser(userId,100,0);
    }
    /**
     * Same paged query and URL fallback as findKeyById, filtered by userId.
     */
    public List<Key> findKeyForUser(String userId,int limit,int offset) throws IOException {
        List<Key> keys = null;
        String url = (GlamSession.GlamSessionFactory.getUrl() != null && !GlamSession.GlamSessionFactory.getUrl().isEmpty()
                ? GlamSession.GlamSessionFactory.getUrl()
                : m_Session.getUrl());
        Result<PaginationList<Key>> result = null;
        WebResource resource = m_Session.getClient()
                .resource(url)
                .path("/key")
                .path("/")
                .queryParam("userId",userId)
                .queryParam("limit",Integer.toString(limit))
                .queryParam("offset",Integer.toString(offset));
        String json = resource.type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).get(String.class);

        result = m_Session.getMapper().readValue(json, new TypeReference<Result<PaginationList<Key>>>() {});
        if(result != null && success(result)) {
            keys = result.getResult().getList();
        }
        return keys;
    }
    /**
     * PUTs with both ids as query parameters and no body; the first argument is sent as keyId and
     * the second as userId. Returns true whenever success() accepts the reply, whether or not a
     * key came back.
     */
    public boolean assignKeyToKeyholder(String aoId,String ohId) throws IOException {
        boolean exist = false;
        String url = (GlamSession.GlamSessionFactory.getUrl() != null && !GlamSession.GlamSessionFactory.getUrl().isEmpty()
                ? GlamSession.GlamSessionFactory.getUrl()
                : m_Session.getUrl());

        WebResource resource = m_Session.getClient()
                .resource(url)
                .path("/key")
                .path("/assign")
                .queryParam("keyId",aoId)
                .queryParam("userId",ohId);
        String json = resource.accept(MediaType.APPLICATION_JSON).put(String.class);

        Result<Key> response = m_Session.getMapper().readValue(json, new TypeReference<Result<Key>>() {});
        if(response != null) {
            if(success(response)) {
                exist = true;
            }
        }
        return exist;
    }

    /**
     * Returns the key notification settings for the given key serial number.
     */
    public KeyNotification keyNotification(int keySerialNo) throws ConnectException, IOException, ClientHandlerException {
        KeyNotification notification = null;
        WebResource resource = m_Session.getClient()
                .resource(GlamSession.GlamSessionFactory.getUrl())
                .path("/key")
                .path("/notification/")
                .path(Integer.toString(keySerialNo));
        // Errors from the HTTP call or the JSON mapping propagate to the caller; only a refused
        // reply turns into null.
        String json = resource.accept(MediaType.APPLICATION_JSON).get(String.class);
        Result<KeyNotification> response = m_Session.getMapper().readValue(json, new TypeReference<Result<KeyNotification>>() {});
        if(response != null) {
            // Acceptance is left to success() rather than the OK-only check used by keyExist.
            if(success(response)) {
                notification = response.getResult();
            }
        }
        return notification;
    }
    /**
     * Fetches the key's configuration by serial number from /key/config/{serial}.
     */
    public KeyConfig keyConfig(int keySerialNo) throws ConnectException, IOException, ClientHandlerException {
        KeyConfig keyConfig = null;
        WebResource resource = m_Session.getClient()
                .resource(GlamSession.GlamSessionFactory.getUrl())
                .path("/key")
                .path("/config/")
                .path(Integer.toString(keySerialNo));
        String json = resource.accept(MediaType.APPLICATION_JSON).get(String.class);
        Result<KeyConfig> response = m_Session.getMapper().readValue(json, new TypeReference<Result<KeyConfig>>() {});
        if(response != null) {
            // Accepts result codes 200 to 204 inclusive, checked on the wrapper's code. For
            // example, 201 or 204 returns the config, while 205 returns null.
            if(response.getResultCode() >= 200 && response.getResultCode() <= 204 ) {
                keyConfig = response.getResult();
            }
        }
        return keyConfig;
    }
    /**
     * Reports a missing GPS lock with a PUT to /key/{keyId}/no/gps/lock, where the path is built
     * with String.format. Unlike the other methods it declares no exceptions: a failure in the
     * request or in parsing prints its message to standard output and returns false. Building the
     * resource happens before the try block.
     */
    public boolean noGpsCoordinates(Key key) {
        boolean exist = false;
        WebResource resource = m_Session.getClient()
                .resource(GlamSession.GlamSessionFactory.getUrl())
                .path("/key")
                .path(String.format("/%s/no/gps/lock",key.getKeyId()));
        try {
            String json = resource.type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).put(String.class);

            Result<Boolean> response = m_Session.getMapper().readValue(json, new TypeReference<Result<Boolean>>() {});
            if(response != null) {
                // Accepts result codes 200 to 210 inclusive, wider than keyConfig's 200 to 204.
                // The Boolean payload only has to be present, so a server value of false still
                // returns true.
                if(response.getResultCode() >= 200 &&
                        response.getResultCode() <= 210 ) {
                    if(response.getResult() != null) {
                        exist = true;
                    }
                }
            }
        }
        catch(Exception e) {
            System.out.println(e.getMessage());
        }
        return exist;
    }


}
