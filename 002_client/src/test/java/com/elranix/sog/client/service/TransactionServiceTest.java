/*
 * Exercises TransactionService's schedule lookups by kind, time, key id and fingerprint, and
 * DynamicScheduleService's lookup by key and lock, against the GlamService that the StandInService
 * rule starts from the seed file for each test.
 */
package com.elranix.sog.client.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elranix.glam.api.IShareLockEnums;
import com.elranix.glam.api.daemon.DSchedule;
import com.elranix.sog.logic.api.FingerprintSchedule;

import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

public class TransactionServiceTest {
    @Rule
    public StandInService standIn = new StandInService();

    @Test
    public void schedulesAreFoundByKindTimeAndPrint() throws Exception {
        TransactionService service = new TransactionService(standIn.session);
        // The third seeded schedule expired before now, but was current in 2020.
        List<DSchedule> latest = service.findLatestKeyTransactionsBySerial(1001);
        assertEquals(2, latest.size());
        // The date is in milliseconds; GlamService's time() turns the time query into seconds, and
        // schedules() keeps each schedule whose end is null, 0 or at or after that second.
        assertEquals(3, service.findLatestKeyTransactionsBySerial(1001, new Date(1600000000000L)).size());
        assertEquals(IShareLockEnums.eScheduleOperation.COMMISSION, service.findMobileKeyTransactionsBySerial(1001).get(0).getScheduleOperation());
        assertEquals(Double.valueOf(50.0), service.findLocationBasedKeyTransactionsBySerial(1001).get(0).getRadius());
        // With no kind filter every current schedule of key 1001 comes back as a DTransaction
        // copy, four here.
        assertEquals(4, service.findKeyTransactionsBySerial(1001).size());
        assertEquals("t-1", service.findKeyTransactionsById("key-1001").get(0).getTransId());

        FingerprintSchedule byPrint = service.findKeyTransactionsByFingerprint(new byte[] { 1, 2, 3, 4 }, 1001);
        assertEquals(1, byPrint.getSchedules().getList().size());
        assertEquals("Front gate", byPrint.getSchedules().getList().get(0).getLockDescription());
        // The prints come back with their data as Base64 text, the same form holderOf compares.
        assertEquals("AQIDBA==", byPrint.getFingerprints()[0].getData());
        // The service refuses an unknown print with no value; the client is expected to return a
        // FingerprintSchedule with null schedules here rather than throw.
        assertNull(service.findKeyTransactionsByFingerprint(new byte[] { 9 }, 1001).getSchedules());
    }

    @Test
    public void dynamicScheduleIsFoundForKeyAndLock() throws Exception {
        DynamicScheduleService service = new DynamicScheduleService(standIn.session);
        // The dynamic route keeps key 5001's current dynamic schedules and returns the first whose
        // lock RF id equals the apRfId query; lock 1 matches none, so null comes back.
        assertEquals(500, service.findDynamicSchedule(5001, 1099511627L).getLockSerialNo());
        assertNull(service.findDynamicSchedule(5001, 1L));
    }
}
