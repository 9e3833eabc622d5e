package com.elranix.sog.client.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elranix.glam.api.EventLogStaticLock;
import com.elranix.glam.api.daemon.DEventLogStaticLock;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.StatusCode;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.exam.BatchPackingResult;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;

public class OtherServicesTest {
    @Rule
    public StandInService standIn = new StandInService();

    /**
     * Every entry is logged by key 1001; only the event, time, lock serial and keyholder vary.
     */
    private static DEventLogStaticLock entry(int event, int time, int lockSerial, String holder) {
        DEventLogStaticLock log = new DEventLogStaticLock();
        log.setKeySerialNo(1001);
        log.setNotificationId(event);
        log.setLoggedTime(time);
        log.setLockSerialNo(lockSerial);
        log.setKeyholderId(holder);
        return log;
    }

    @Test
    public void staticLogEntriesAreAddedAndFiltered() throws Exception {
        StaticLockLogService logs = new StaticLockLogService(standIn.session);
        assertTrue(logs.addStaticLockLogEntry(entry(24, 100, 0, "u-1")));
        assertTrue(logs.addStaticLockLogEntry(entry(1, 200, 500, "u-1")));
        assertTrue(logs.addStaticLockLogEntry(entry(2, 300, 500, "u-2")));

        // With every filter null, all three entries come back.
        assertEquals(3, logs.getLogEntries(null, null, null, null, null).size());
        // The two entries at lock serial 500 are the ones under lock-a; adding keyholder u-2
        // leaves only the event-2 entry.
        List<EventLogStaticLock> atLock = logs.getLogEntries("lock-a", null, null, null, null);
        assertEquals(2, atLock.size());
        assertEquals(1, logs.getLogEntries("lock-a", "u-2", null, null, null).size());
        // The window 150 to 400 keeps times 200 and 300 and drops 100.
        assertEquals(2, logs.getLogEntries(null, null, 150, 400, null).size());
        // Event IDs go as one comma-separated string; 24,2 matches the first and third entries.
        assertEquals(2, logs.getLogEntries(null, null, null, null, "24,2").size());
        assertEquals(1, logs.getLogEntries(1, 2, null, null, null, null, null).size());
    }

    @Test
    public void fingerprintIsEnrolledAsBase64() throws Exception {
        // The two bytes 0x01 0x02 are 16 bits, which Base64 writes as three characters plus one
        // padding sign: AQI=.
        assertTrue(new com.elranix.sog.client.logic.service.FingerprintService(standIn.session).enrolFingerprint(7001, 1700000100, new byte[] { 1, 2 }));
        assertEquals("AQI=", standIn.service.enrolled.get(7001).get(0).getData());
        assertEquals(Integer.valueOf(1700000100), standIn.service.enrolled.get(7001).get(0).getEnrolledOn());
    }

    @Test
    public void systemUsersAndTimetables() throws Exception {
        // findByUsername returns a list, empty for an unknown name.
        assertEquals("admin-pass", new SystemUserService(standIn.session).findByUsername("admin").get(0).getPassword());
        assertTrue(new SystemUserService(standIn.session).findByUsername("nobody").isEmpty());

        TimetableService timetables = new TimetableService(standIn.session);
        assertEquals("exam-1", timetables.findActiveTimetables(1700000000, 1700100000, 10, 0).getList().get(0).getTableId());
        // The widest time window returns both timetables.
        assertEquals(2, timetables.findActiveTimetables(0, Integer.MAX_VALUE, 10, 0).getList().size());
        ServiceResult<BatchPackingResult, ServiceErrorList> created = timetables.generateTimetable("exam-1");
        assertEquals(StatusCode.CREATED.getStatusCode(), created.getResultCode());
        // Generating exam-1 creates two schedules; exam-2 fails, and getBatchErrorString turns its
        // first failure into text.
        assertEquals(2, created.getResult().getSchedulesCreated());
        ServiceResult<BatchPackingResult, ServiceErrorList> failed = timetables.generateTimetable("exam-2");
        assertEquals("No lock defined", timetables.getBatchErrorString(failed.getResult().getFailures().get(0)));
    }

    @Test
    public void pingNeedsTheRightPassword() throws Exception {
        // The rule's session has the accepted credentials.
        assertNotNull(new SystemService(standIn.session).ping());
        GlamSession wrong = new GlamSession();
        wrong.initialize("glamd", "wrong", standIn.service.getUrl());
        try {
            // Jersey throws UniformInterfaceException for a 401 from get(String.class), before any
            // JSON is read.
            new SystemService(wrong).ping();
            fail("a wrong password must be refused");
        } catch (UniformInterfaceException ex) {
            assertEquals(401, ex.getResponse().getStatus());
        }
        GlamSession none = new GlamSession();
        // A null user name adds no Basic filter, so the request goes out without credentials.
        none.initialize(null, null, standIn.service.getUrl());
        try {
            new SystemService(none).ping();
            fail("no credentials must be refused");
        } catch (UniformInterfaceException ex) {
            assertFalse(ex.getResponse().getStatus() == 200);
        }
    }
}
