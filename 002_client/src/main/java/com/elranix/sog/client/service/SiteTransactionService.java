/*
 * Implements ISiteTransactionService over the /sitetransaction endpoints. Each lookup GETs a page
 * of transaction details as JSON, maps it into Result<PaginationList<...>> and hands it to
 * parseResult. parseResult turns the server's service result code into a list, a null or an
 * exception. Fingerprint lookups send the print Base64-encoded as a query parameter. The overloads
 * without paging arguments use MAX_ROWS and offset 0.
 */
package com.elranix.sog.client.service;

import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.sog.client.exception.FingerprintException;
import com.elranix.sog.client.exception.TransactionException;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.logic.api.SiteTransactionDetails;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;
import java.util.Base64;
import java.util.List;

import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.type.TypeReference;

public class SiteTransactionService extends BaseService implements ISiteTransactionService {

    /**
     * Public and not final, so code elsewhere can change the default page size used by both short
     * overloads at runtime.
     */
    public static int MAX_ROWS = 10;
    /**
     * Service result codes compared in parseResult to pick the error.
     */
    private static final String SFC_OUT_OF_RANGE = "SFC_OUT_OF_RANGE";
    private static final String SFC_FINGERPRINT_MISMATCH = "SFC_FINGERPRINT_MISMATCH";

    public SiteTransactionService(GlamSession session) {
        super(session);
    }

    @Override
    public List<SiteTransactionDetails> findKeyTransactionsBySerial(int keySerialNo) throws TransactionException, FingerprintException, IOException {
        return findKeyTransactionsBySerial(MAX_ROWS,0,keySerialNo);
    }
    /**
     * Returns the list when success() accepts the reply, and null for a null reply. Otherwise
     * SFC_FINGERPRINT_MISMATCH throws FingerprintException, SFC_OUT_OF_RANGE throws
     * TransactionException with OUT_OF_RANGE, and any other code falls through and returns null.
     */
    protected List<SiteTransactionDetails> parseResult(Result<PaginationList<SiteTransactionDetails>> response) throws FingerprintException, TransactionException {
        List<SiteTransactionDetails> transactions = null;
        if(response == null) {
            return transactions;
        }
        if(success(response)) {
            transactions = response.getResult().getList();
        }
        else {
            TransactionException.eTransactionError error = TransactionException.eTransactionError.UNKNOWN;
            if(response.getServiceResultCode().equals(SFC_OUT_OF_RANGE)) {
                error = TransactionException.eTransactionError.OUT_OF_RANGE;
            }
            else if(response.getServiceResultCode().equals(SFC_FINGERPRINT_MISMATCH)){
                // The TransactionException error is set only to supply its message. The thrown
                // type is FingerprintException, so the UNKNOWN check below is never reached for
                // this code.
                error = TransactionException.eTransactionError.FINGERPRINT_MISMATCH;
                throw new FingerprintException(error.message(),FingerprintException.eFingerprintError.FINGERPRINT_MISMATCH);
            }
            // Reached only for OUT_OF_RANGE, since UNKNOWN means the code matched neither
            // constant.
            if(error != TransactionException.eTransactionError.UNKNOWN) {
                throw new TransactionException(error.message(),error);
            }
        }
        return transactions;
    }
    @Override
    public List<SiteTransactionDetails> findKeyTransactionsBySerial(int limit,int offset,int keySerialNo) throws TransactionException,FingerprintException,IOException {
        WebResource resource = m_Session.getClient()
                .resource(GlamSession.GlamSessionFactory.getUrl())
                .path("/sitetransaction")
                .path("/key")
                .path(Integer.toString(keySerialNo))
                .queryParam("limit",Integer.toString(limit))
                .queryParam("offset",Integer.toString(offset));
        String json = resource.accept(MediaType.APPLICATION_JSON).get(String.class);
        Result<PaginationList<SiteTransactionDetails>> response = m_Session.getMapper().readValue(json, new TypeReference<Result<PaginationList<SiteTransactionDetails>>>() {});
        List<SiteTransactionDetails> transactions = parseResult(response);
        return transactions;
    }

    @Override
    public List<SiteTransactionDetails> findKeyTransactionsByFingerprint(byte[] fingerData, Integer keySerialNo) throws TransactionException, FingerprintException, IOException {
        return findKeyTransactionsByFingerprint(MAX_ROWS,0,fingerData,keySerialNo);
    }
    @Override
    public List<SiteTransactionDetails> findKeyTransactionsByFingerprint(int limit,int offset,byte[] fingerData, Integer keySerialNo) throws TransactionException,FingerprintException,IOException {
        String base64Fingerprint= null;
        try {
            // Encoding a null array throws, and the method then returns null without sending any
            // request.
            base64Fingerprint = Base64.getEncoder().encodeToString(fingerData);
        }
        catch (Exception ex) {
            return null;
        }
        WebResource resource = m_Session.getClient()
                .resource(GlamSession.GlamSessionFactory.getUrl())
                .path("/sitetransaction")
                .path("/fingerprint")
                .path(Integer.toString(keySerialNo))
                .queryParam("print",base64Fingerprint)
                .queryParam("limit",Integer.toString(limit))
                .queryParam("offset",Integer.toString(offset));
        String json = resource.accept(MediaType.APPLICATION_JSON).get(String.class);
        Result<PaginationList<SiteTransactionDetails>> response = m_Session.getMapper().readValue(json, new TypeReference<Result<PaginationList<SiteTransactionDetails>>>() {});
        List<SiteTransactionDetails> transactions = parseResult(response);
        return transactions;
    }
    @Override
    public boolean noSiteTransactionsSentToKey(int keySerialNo,boolean checkOnly) throws IOException {
        boolean success = false;
        WebResource resource = m_Session.getClient()
                .resource(GlamSession.GlamSessionFactory.getUrl())
                .path("/sitetransaction")
                .path("/key")
                .path(Integer.toString(keySerialNo))
                .queryParam("checkOnly",Boolean.toString(checkOnly));
        String json = resource.accept(MediaType.APPLICATION_JSON).put(String.class);
        Result<Boolean> response = m_Session.getMapper().readValue(json, new TypeReference<Result<Boolean>>() {});
        // The Boolean from an accepted reply becomes the result; any other reply leaves it false.
        if(response != null && success(response) ) {
            success = response.getResult();
        }
        return success;
    }
}
