package com.elranix.sog.client.pool;

import com.elranix.sog.client.exception.FingerprintException;
import com.elranix.sog.client.exception.TransactionException;
import com.elranix.sog.client.service.SiteTransactionService;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.logic.api.SiteTransactionDetails;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * An HTTP pool utility class.
 */
public class HttpPool {

    // Static instance of HttpPool so that it can be initialized in one place for all calls.
    private static HttpPool instance = null;

    // Maximum number of concurrent HTTP calls.
    private final int MAX_AVAILABLE;

    /**
     * Semaphore managing the concurrent calls, with MAX_AVAILABLE permits.
     */
    private final Semaphore available;

    /**
     *
     * Create a new HTTP pool with a specified size.
     * If a value less than or equals to zero is specified, pooling will be disabled, assuming that concurrency
     * is managed externally.
     *
     * @param poolSize The number of concurrent HTTP calls.
     */
    private HttpPool(int poolSize){
        MAX_AVAILABLE = poolSize;
        available = new Semaphore(MAX_AVAILABLE, true);
    }

    /**
     * Create the single HTTP pool instance with the given pool size.
     * @param poolSize The number of concurrent HTTP calls.
     */
    public static void initialize(int poolSize) {
        if(instance == null){
            instance = new HttpPool(poolSize);
        }
    }

    /**
     * Try retrieving the HTTP pool instance.
     * @return Single instance of HttpPool class.
     */
    public static HttpPool getInstance() {
        return instance;
    }

    /**
     *
     * Will not wrap any operation when disabled pool.
     * Assuming that the threading of the call will be managed externally.
     *
     * @return true when we want to disable pooling.
     */
    public boolean poolDisabled(){
        return MAX_AVAILABLE <= 0;
    }

    /**
     * @return The server log data.
     * @throws TransactionException
     * @throws FingerprintException
     * @throws IOException
     */
    public List<SiteTransactionDetails> findKeyTransactionsBySerial(
            GlamSession session,
            int keySerialNo
    )
            throws TransactionException, FingerprintException, IOException
    {
        if (poolDisabled()){
            // No pooling, run as normal
            SiteTransactionService siteTransactionService = new SiteTransactionService(session);
            return siteTransactionService.findKeyTransactionsBySerial(SiteTransactionService.MAX_ROWS, 0, keySerialNo);
        }

        boolean shouldRelease = false;
        try {
            available.acquire();
            shouldRelease = true;
            SiteTransactionService siteTransactionService = new SiteTransactionService(session);
            return siteTransactionService.findKeyTransactionsBySerial(SiteTransactionService.MAX_ROWS, 0, keySerialNo);
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new TransactionException("Unable to retrieve", TransactionException.eTransactionError.UNKNOWN);
        } catch (Exception ex){
            // Log the failure and rethrow; the permit is released in finally.
            ex.printStackTrace();
            throw ex;
        } finally {
            if (shouldRelease){
                available.release();
            }
        }
    }

    /**
     * @return The server log data.
     * @throws TransactionException
     * @throws FingerprintException
     * @throws IOException
     */
    public List<SiteTransactionDetails> findKeyTransactionsByFingerprint(GlamSession session, byte[] fingerData, Integer keySerialNo) throws TransactionException, FingerprintException, IOException
    {
        if (poolDisabled()){
            // No pooling, run as normal
            SiteTransactionService siteTransactionService = new SiteTransactionService(session);
            return siteTransactionService.findKeyTransactionsByFingerprint(fingerData, keySerialNo);
        }

        boolean shouldRelease = false;
        try {
            available.acquire();
            shouldRelease = true;
            SiteTransactionService siteTransactionService = new SiteTransactionService(session);
            return siteTransactionService.findKeyTransactionsByFingerprint(fingerData, keySerialNo);
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new TransactionException("Unable to retrieve", TransactionException.eTransactionError.UNKNOWN);
        } catch (Exception ex){
            // Log the failure and rethrow; the permit is released in finally.
            ex.printStackTrace();
            throw ex;
        } finally {
            if (shouldRelease){
                available.release();
            }
        }
    }
}
