/*
 * Exercises SiteTransactionService and HttpPool against a GlamService that the StandInService rule
 * starts from the seed file before each test and stops after it. Lookups by key serial and by
 * fingerprint are checked against seeded site transactions. The clear-or-check call is checked
 * against the service's sitesCleared list, and the two refusals against the exception subtypes the
 * client raises.
 */
package com.elranix.sog.client.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elranix.sog.client.exception.FingerprintException;
import com.elranix.sog.client.exception.TransactionException;
import com.elranix.sog.client.pool.HttpPool;
import com.elranix.sog.logic.api.SiteTransactionDetails;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;

public class SiteTransactionServiceTest {
    @Rule
    public StandInService standIn = new StandInService();

    /**
     * Print bytes that must match a print of the seeded keyholder u-2; GlamService.holderOf looks
     * the print query text up among every keyholder's Fingerprint data.
     */
    private static final byte[] TURING = { 5, 6, 7, 8 };

    @Test
    public void siteTransactionsAreFoundBySerialAndByFingerprint() throws Exception {
        SiteTransactionService service = new SiteTransactionService(standIn.session);
        List<SiteTransactionDetails> bySerial = service.findKeyTransactionsBySerial(5001);
        assertEquals("st-1", bySerial.get(0).getTransaction().getSiteTransactionId());
        assertEquals("Main site", bySerial.get(0).getSiteName());

        List<SiteTransactionDetails> byPrint = service.findKeyTransactionsByFingerprint(TURING, 7001);
        assertEquals("u-2", byPrint.get(0).getKeyholder().getUserId());

        // With true nothing is added to sitesCleared, and with false serial 5001 is. The service's
        // PUT sitetransaction route records the serial only when checkOnly is not true and the key
        // is in its store.
        assertTrue(service.noSiteTransactionsSentToKey(5001, true));
        assertTrue(standIn.service.sitesCleared.isEmpty());
        assertTrue(service.noSiteTransactionsSentToKey(5001, false));
        assertEquals(Integer.valueOf(5001), standIn.service.sitesCleared.get(0));
        // Serial 4242 is not a stored key, so the route answers false whatever the flag.
        assertFalse(service.noSiteTransactionsSentToKey(4242, false));
    }

    @Test
    public void unknownPrintAndOffsetPastTheEndAreRefused() throws Exception {
        SiteTransactionService service = new SiteTransactionService(standIn.session);
        try {
            // No seeded keyholder owns this print, so the service refuses with
            // SFC_FINGERPRINT_MISMATCH and the client is expected to raise the
            // FINGERPRINT_MISMATCH subtype.
            service.findKeyTransactionsByFingerprint(new byte[] { 9, 9 }, 7001);
            fail("mismatch expected");
        } catch (FingerprintException ex) {
            assertEquals(FingerprintException.eFingerprintError.FINGERPRINT_MISMATCH, ex.getSubtype());
        }
        try {
            // Key 5001 has one seeded site transaction (the pool test gets one back), so an offset
            // of 10 or 5 is past the end; the route refuses any offset above 0 that reaches the
            // list size with SFC_OUT_OF_RANGE.
            service.findKeyTransactionsBySerial(10, 5, 5001);
            fail("out of range expected");
        } catch (TransactionException ex) {
            assertEquals(TransactionException.eTransactionError.OUT_OF_RANGE, ex.getSubtype());
        }
    }

    @Test
    public void poolRunsBothLookups() throws Exception {
        // initialize comes before getInstance; the pool's lookups take the session as an argument
        // rather than holding one.
        HttpPool.initialize(2);
        HttpPool pool = HttpPool.getInstance();
        assertFalse(pool.poolDisabled());
        assertEquals(1, pool.findKeyTransactionsBySerial(standIn.session, 5001).size());
        assertEquals("st-2", pool.findKeyTransactionsByFingerprint(standIn.session, TURING, 7001).get(0).getTransaction().getSiteTransactionId());
    }
}
