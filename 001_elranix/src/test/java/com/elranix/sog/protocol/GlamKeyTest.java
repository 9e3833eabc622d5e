/*
 * Drives protocol 1 and 2 keys with raw PDUs. logOn sends HELLO, expects REPLY (cmd 2), sends ACK
 * (cmd 3) and waits until event 24 is logged once for the serial. record appends one 32-byte event
 * record to an upload PDU. The class rule sets a 1500 ms timeout, well under the runner's 10 s
 * wait used by the timeout test. Tests cover unknown and known keys, schedule download (type
 * 0x82), event upload (type 0x81), position from events, idle timeout and malformed PDUs.
 */
package com.elranix.sog.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.api.Lock;
import com.elranix.glam.api.daemon.DEventLogStaticLock;
import com.elranix.glam.api.daemon.DLock;
import com.elranix.glam.server.GlamdRunner;
import com.elranix.glam.server.TestKey;

import java.nio.ByteBuffer;

import org.junit.ClassRule;
import org.junit.Test;

/** GLAM keys (protocol below 3) against glamd and the stand-in service. */
public class GlamKeyTest {
    @ClassRule
    public static GlamdRunner glamd = new GlamdRunner("timeout: 1500");

    static TestKey logOn(int serial, double lat, double lon) throws Exception {
        return logOn(2, serial, lat, lon);
    }

    /**
     * Setup positions are degrees times 2^31/180, truncated: -26.0 is sent as -310192082.
     */
    static TestKey logOn(int version, int serial, double lat, double lon) throws Exception {
        TestKey key = new TestKey(glamd.udpPort);
        ByteBuffer reply = key.exchange(TestKey.setup(version, 1, serial, lat, lon));
        assertEquals(2, reply.get(3));
        key.send(TestKey.setup(version, 3, serial, lat, lon));
        // The service's log lasts for the whole class and the wait demands exactly one event 24,
        // so each serial may log on only once per class.
        glamd.await(() -> glamd.logged(serial, 24) == 1);
        return key;
    }

    /** An event record: sequence, position, lock serial, time, 5 byte tag, type. */
    static void record(ByteBuffer b, int seq, int lockSerial, int time, long tag, int type) {
        // Six ints (sequence, latitude, longitude, lock serial, zero, time), five tag bytes, a
        // type byte and two zero bytes make 32 bytes.
        b.putInt(seq).putInt(0x12000000).putInt(0x14000000).putInt(lockSerial).putInt(0).putInt(time);
        // Writes the low 40 bits of tag, most significant first: 0x0102030405 gives bytes 01 02 03
        // 04 05.
        for (int i = 4; i >= 0; i--) b.put((byte) (tag >> (8 * i)));
        b.put((byte) type).putShort((short) 0);
    }

    @Test
    public void unknownKeyIsAddedAsDeletedAndKnownKeyMoves() throws Exception {
        try (TestKey key = logOn(4001, -26.0, 28.0)) {
            glamd.await(() -> glamd.logged(4001, 23) == 1);
            // Unknown serial 4001 is expected to be added marked deleted, with event 23 logged.
            assertTrue(glamd.service.keys.get(4001).getKeyIsDeleted());
        }
        try (TestKey key = logOn(5002, -25.5, 27.5)) {
            // Known key 5002 takes the log-on position, and no event 23 is expected for it.
            glamd.await(() -> Math.abs(glamd.service.keys.get(5002).getKeyLatitude() + 25.5) < 0.001);
            assertEquals(0, glamd.logged(5002, 23));
        }
    }

    @Test
    public void keyDownloadsItsCurrentSchedules() throws Exception {
        try (TestKey key = logOn(1001, -26.0, 28.0)) {
            // Type 0x82 cmd 1 with the values 32 and 1 opens the download; glamd answers with cmd
            // 2.
            ByteBuffer ack = key.exchange(TestKey.pdu(2, 0x82, 1, 22).putInt(32).putInt(1).array());
            assertEquals(2, ack.get(3));
            // Each cmd 3 request carries an index. The answer is cmd 4: the 18-byte head plus one
            // 32-byte schedule.
            ByteBuffer first = key.exchange(TestKey.pdu(2, 0x82, 3, 18).putInt(0).array());
            assertEquals(4, first.get(3));
            assertEquals(18 + 32, first.limit());
            // In the schedule the lock serial is at 12, two times are at 16 and 20, a 40-bit tag
            // is at 24 to 28 and a flag byte is at 30.
            assertEquals(500, first.getInt(18 + 12));
            assertEquals(1700000000, first.getInt(18 + 16));
            assertEquals(2000000000, first.getInt(18 + 20));
            // The tag is rebuilt from the four bytes at 24, shifted up 8 bits and ORed with the
            // byte at 28.
            assertEquals(1099511627L, ((first.getInt(18 + 24) & 0xFFFFFFFFL) << 8) | (first.get(18 + 28) & 0xFF));
            assertEquals(1, first.get(18 + 30));
            ByteBuffer second = key.exchange(TestKey.pdu(2, 0x82, 3, 18).putInt(1).array());
            assertEquals(501, second.getInt(18 + 12));
            assertEquals(3, second.get(18 + 30)); // access and commission
            // The expired third schedule is not sent: the next request ends the download.
            assertEquals(18, key.exchange(TestKey.pdu(2, 0x82, 3, 18).putInt(2).array()).limit());
            // After the download ends, event 27 and the status UPDATED are expected for 1001.
            glamd.await(() -> glamd.logged(1001, 27) == 1);
            assertEquals("UPDATED", glamd.service.keyTransStatus.get(1001));
        }
    }

    @Test
    public void keyUploadsLockEventsOnceEach() throws Exception {
        try (TestKey key = logOn(5001, -26.0, 28.0)) {
            // Type 0x81 cmd 1 with the values 32 and 2 opens the upload, answered with cmd 2.
            assertEquals(2, key.exchange(TestKey.pdu(2, 0x81, 1, 22).putInt(32).putInt(2).array()).get(3));
            // 18 + 64 is the 14-byte header, the index 1, and two 32-byte records.
            ByteBuffer data = TestKey.pdu(2, 0x81, 3, 18 + 64).putInt(1);
            record(data, 1, 900, 1700000100, 0x0102030405L, 1);  // a new lock is found
            record(data, 2, 900, 1700000200, 0x0102030405L, 2);  // and opened
            ByteBuffer ack = key.exchange(data.array());
            assertEquals(4, ack.get(3));
            // The cmd 4 ack echoes the index at offset 14.
            assertEquals(1, ack.getInt(14));
            // Lock 900 was unknown; the two records are expected to create it and leave it OPEN at
            // the second record's time.
            DLock found = glamd.service.locks.values().stream().filter(l -> l.getLockSerialNo() == 900).findFirst().get();
            assertEquals(Lock.eLockState.OPEN, found.getLockState());
            assertEquals(1700000200, found.getLastStatusChange());

            ByteBuffer more = TestKey.pdu(2, 0x81, 3, 18 + 64).putInt(2);
            record(more, 2, 900, 1700000200, 0x0102030405L, 2);  // repeated
            record(more, 3, 500, 1800000000, 0x0A0B0C0D0EL, 3);  // seeded lock 500 with another tag: latch replaced
            // Sequence 2 repeats, so lock 900 stays at two log entries; only sequence 3 is new.
            assertEquals(2, key.exchange(more.array()).getInt(14));
            assertEquals(2, glamd.service.staticLog.stream().filter(l -> l.getLockSerialNo() == 900).count());
            assertTrue(glamd.service.replacements.contains("latch lock-a"));
            // The record for lock 500 is logged by lock serial, and the seeded lock-a is expected
            // CLOSED afterwards.
            DEventLogStaticLock latch = glamd.service.staticLog.stream().filter(l -> l.getLockSerialNo() == 500).findFirst().get();
            assertEquals(DEventLogStaticLock.eLogAction.USE_LOCK_SERIAL, latch.getLogaction());
            assertEquals(Lock.eLockState.CLOSED, glamd.service.locks.get("lock-a").getLockState());

            // Fewer records than the frame holds: the upload is complete.
            assertNotNull(key.exchange(TestKey.pdu(2, 0x81, 3, 18).putInt(3).array()));
            // Event 29 is expected once for the key after the short final PDU.
            glamd.await(() -> glamd.logged(5001, 29) == 1);
        }
    }

    @Test
    public void v1KeyPositionIsSavedFromItsEvents() throws Exception {
        // A protocol 1 key. The record's 0x12000000 maps back through the setup scaling as 18/128
        // × 180 = 25.3125, and 0x14000000 as 20/128 × 180 = 28.125.
        try (TestKey key = logOn(1, 4101, -25.7479, 28.2293)) {
            assertEquals(2, key.exchange(TestKey.pdu(1, 0x81, 1, 22).putInt(32).putInt(2).array()).get(3));
            ByteBuffer data = TestKey.pdu(1, 0x81, 3, 18 + 32).putInt(1);
            record(data, 1, 930, 1700000100, 0x0505050505L, 1);  // at 25.3125 / 28.125
            assertEquals(4, key.exchange(data.array()).get(3));
            // The log-on latitude -25.7479 is expected to be replaced by the event's 25.3125.
            glamd.await(() -> Math.abs(glamd.service.keys.get(4101).getKeyLatitude() - 25.3125) < 0.001);
            assertEquals(28.125, glamd.service.keys.get(4101).getKeyLongitude(), 0.001);
        }
    }

    @Test
    public void idleSessionTimesOutWithItsLogs() throws Exception {
        // A protocol 3 session that starts with no setup PDU gets no handler; it times out
        // while this key waits, and later sessions still time out.
        try (TestKey stray = new TestKey(glamd.udpPort)) {
            // A version 3 type 0x81 PDU with no setup first gets no answer; receive returns null
            // after its 3 s socket timeout.
            assertNull(stray.exchange(TestKey.pdu(3, 0x81, 1, 22).array()));
        }
        try (TestKey key = logOn(7001, -26.0, 28.0)) {
            // With the 1500 ms timeout, the session of 7001 is expected to end idle, logging
            // events 28 and 30 once each within the 10 s wait.
            glamd.await(() -> glamd.logged(7001, 28) == 1 && glamd.logged(7001, 30) == 1);
        }
    }

    @Test
    public void malformedPdusGetNoAnswer() throws Exception {
        try (TestKey key = logOn(4002, -26.0, 28.0)) {
            // The upload is opened normally before the bad data PDU is sent.
            assertEquals(2, key.exchange(TestKey.pdu(2, 0x81, 1, 22).putInt(32).putInt(2).array()).get(3));
            // An event data PDU whose records are not 32 bytes each.
            assertNull(key.exchange(TestKey.pdu(2, 0x81, 3, 18 + 20).putInt(1).array()));
        }
        try (TestKey key = new TestKey(glamd.udpPort)) {
            // Three bytes are shorter than the 14-byte header; the next PDU has type 0x99, none of
            // the setup, upload or download types.
            assertNull(key.exchange(new byte[] { 0, 2, (byte) 0x80 }));
            assertNull(key.exchange(TestKey.pdu(2, 0x99, 1, 14).array()));
        }
    }
}
