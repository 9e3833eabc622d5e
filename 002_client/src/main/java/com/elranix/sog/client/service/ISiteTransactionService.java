/*
 * Declares lookups of site transactions for a key, either by key serial number or by raw
 * fingerprint bytes. Each lookup has an overload taking limit and offset for paging. A separate
 * update call reports through a boolean whether transactions have been sent to a key.
 */
package com.elranix.sog.client.service;

import com.elranix.sog.client.exception.FingerprintException;
import com.elranix.sog.client.exception.TransactionException;
import com.elranix.sog.logic.api.SiteTransactionDetails;

import java.io.IOException;
import java.util.List;

public interface ISiteTransactionService {
    List<SiteTransactionDetails> findKeyTransactionsBySerial(int keySerialNo) throws TransactionException, FingerprintException, IOException;
    /**
     * The shorter overloads leave the page size and start to the implementation.
     */
    List<SiteTransactionDetails> findKeyTransactionsBySerial(int limit,int offset,int keySerialNo) throws TransactionException,FingerprintException,IOException;

    List<SiteTransactionDetails> findKeyTransactionsByFingerprint(byte[] fingerData, Integer keySerialNo) throws TransactionException,FingerprintException,IOException ;

    List<SiteTransactionDetails> findKeyTransactionsByFingerprint(int limit,int offset,byte[] fingerData, Integer keySerialNo) throws TransactionException,FingerprintException,IOException ;

    boolean noSiteTransactionsSentToKey(int keySerialNo,boolean checkOnly) throws IOException;
}
