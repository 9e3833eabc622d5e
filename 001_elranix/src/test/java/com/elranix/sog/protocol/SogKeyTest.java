/*
 * Drives protocol 3 keys against a glamd with tracking on; their messages travel as frames with a
 * one-byte length and a CRC-8. key opens a session and handshakes. event builds a MSG_EVT with the
 * key serial, sequence, type, lock serial, 5-byte tag, time and a fixed position. Tests cover key
 * details, schedule download and confirmation, event upload with battery readings and latch
 * replacement, and frames glamd must skip: a bad CRC, a cut-off frame or a missing key serial.
 */
package com.elranix.sog.protocol;

import static com.elranix.glam.server.SogKey.find;
import static com.elranix.glam.server.SogKey.tag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.api.Key;
import com.elranix.glam.api.Lock;
import com.elranix.glam.api.TrendMinimal;
import com.elranix.glam.api.daemon.DLock;
import com.elranix.glam.server.GlamdRunner;
import com.elranix.glam.server.SogKey;
import com.elranix.sog.protocol.sog.GLAM.GLAM_MsgID;
import com.elranix.sog.protocol.sog.GLAM.GLAM_TagID;

import java.io.ByteArrayOutputStream;
import java.util.List;

import kmsg.KMsg;
import kmsg.KTagUInt32;

import org.junit.ClassRule;
import org.junit.Test;

/** SoG keys (protocol 3) against glamd and the stand-in service. */
public class SogKeyTest {
    @ClassRule
    public static GlamdRunner glamd = new GlamdRunner("tracking: true");

    /**
     * Each call binds a new local port, so glamd opens a new session for it.
     */
    static SogKey key(int serial, double lat, double lon) throws Exception {
        return new SogKey(glamd.udpPort, 3, serial).handshake(lat, lon);
    }

    /**
     * msg puts TAG_KEY_SN first; the event's own tags follow in this order.
     */
    static KMsg event(SogKey key, long seq, short type, long lockSerial, byte[] tag, long time) {
        return key.msg(GLAM_MsgID.MSG_EVT, tag(GLAM_TagID.TAG_LOCK_SEQ, seq), tag(GLAM_TagID.TAG_EVT_TYPE, type),
                tag(GLAM_TagID.TAG_LOCK_SN, lockSerial), tag(GLAM_TagID.TAG_LOCK_TAG, tag), tag(GLAM_TagID.TAG_LOCK_TIME, time),
                tag(GLAM_TagID.TAG_LOCK_LAT, 0x12000000L), tag(GLAM_TagID.TAG_LOCK_LON, 0x14000000L));
    }

    @Test
    public void handshakeUpdatesTheKeyAndKeyDetailsAreStored() throws Exception {
        try (SogKey key = key(5002, -25.0, 27.0)) {
            // 5002 is not validated: log 68 beside the login 24.
            glamd.await(() -> glamd.logged(5002, 24) == 1 && glamd.logged(5002, 68) == 1);
            assertEquals(-25.0, glamd.service.keys.get(5002).getKeyLatitude(), 0.001);
            // Sent without waiting for a reply; the test then polls until the software version is
            // stored.
            key.sendMsgs(key.msg(GLAM_MsgID.MSG_REQ, tag(GLAM_TagID.TAG_KEY_BOX, "BOX-5002"),
                    tag(GLAM_TagID.TAG_KEY_SW, "3.2.1"), tag(GLAM_TagID.TAG_KEY_APN, "internet"), tag(GLAM_TagID.TAG_KEY_MANUAL, (short) 1)));
            glamd.await(() -> "3.2.1".equals(glamd.service.keys.get(5002).getKeySWVersion()));
            assertEquals("internet", glamd.service.keys.get(5002).getKeyAPN());
            // TAG_KEY_MANUAL 1 is expected to set the mode to MANUAL.
            assertEquals(Key.eKeyOperationMode.MANUAL, glamd.service.keys.get(5002).getKeyMode());
        }
        try (SogKey key = key(4300, 0, 0)) {
            key.sendMsgs(key.msg(GLAM_MsgID.MSG_REQ, tag(GLAM_TagID.TAG_KEY_BOX, "BOX-4300")));
            // The test polls until the service holds key 4300 after its details arrive.
            glamd.await(() -> glamd.service.keys.containsKey(4300));
        }
        // The added key logs on again and ends its session: the manager drops the ended session,
        // so a HELLO from the same port opens a new one.
        try (SogKey key = key(4300, -26.0, 28.0)) {
            // On the second log-on, 4300 is expected to log event 68 once.
            glamd.await(() -> glamd.logged(4300, 68) == 1);
            // TAG_TRANS_END 0 ends the session; the sleep gives glamd time to drop it before the
            // next HELLO from the same port.
            key.sendMsgs(key.msg(GLAM_MsgID.MSG_REQ, tag(GLAM_TagID.TAG_TRANS_END, 0L)));
            Thread.sleep(2500);
            // SogKey.setup is TestKey's static setup, and cmd 1 is HELLO.
            assertEquals(2, key.exchange(SogKey.setup(3, 1, 4300, -26.0, 28.0)).get(3));
        }
        try (SogKey key = key(5001, 0, 0)) {
            // A log-on at 0, 0 is expected to put key-5001 on the service's list of keys without
            // GPS.
            glamd.await(() -> glamd.service.keysWithoutGps.contains("key-5001"));
        }
    }

    @Test
    public void keyDownloadsSchedulesAndConfirmsThem() throws Exception {
        try (SogKey key = key(1001, -26.0, 28.0)) {
            // Serial 1001 is expected to get two MSG_TRANS messages; their lock names go into a
            // set because order is not checked.
            List<KMsg> trans = key.exchangeMsgs(key.msg(GLAM_MsgID.MSG_REQ, tag(GLAM_TagID.TAG_TRANS_START, 0L)));
            assertEquals(2, trans.size());
            assertEquals(GLAM_MsgID.MSG_TRANS.ordinal(), trans.get(0).getMsgID());
            java.util.Set<String> locks = new java.util.HashSet<String>();
            for (KMsg t : trans) locks.add(((kmsg.KTagString) find(t, GLAM_TagID.TAG_LOCK_DESC)).getValue());
            assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList("Front gate", "Back gate")), locks);
            // The second transaction carries TAG_TRANS_END 2000000000.
            assertEquals(2000000000L, ((KTagUInt32) find(trans.get(1), GLAM_TagID.TAG_TRANS_END)).getValue());

            // Sequences are read from the replies, so the confirmations echo exactly what glamd
            // sent.
            long first = ((KTagUInt32) find(trans.get(0), GLAM_TagID.TAG_LOCK_SEQ)).getValue();
            long second = ((KTagUInt32) find(trans.get(1), GLAM_TagID.TAG_LOCK_SEQ)).getValue();
            // Confirmations as frames of one datagram, each answered in a datagram of its own: after
            // the first (sent twice) only the second comes again, after the second the end.
            KMsg confirmFirst = key.msg(GLAM_MsgID.MSG_TRANS, tag(GLAM_TagID.TAG_LOCK_SEQ, first));
            // Three frames in one datagram: first, first again, then second.
            key.sendMsgs(confirmFirst, confirmFirst, key.msg(GLAM_MsgID.MSG_TRANS, tag(GLAM_TagID.TAG_LOCK_SEQ, second)));
            for (int i = 0; i < 2; i++) {
                // Each receiveMsgs reads one datagram; if none comes, the list is empty and the
                // size check fails.
                List<KMsg> again = key.receiveMsgs();
                assertEquals(1, again.size());
                assertEquals(second, ((KTagUInt32) find(again.get(0), GLAM_TagID.TAG_LOCK_SEQ)).getValue());
            }
            // The third datagram is a MSG_REQ with TAG_TRANS_END 0, closing the download.
            List<KMsg> end = key.receiveMsgs();
            assertEquals(GLAM_MsgID.MSG_REQ.ordinal(), end.get(0).getMsgID());
            assertEquals(0L, ((KTagUInt32) find(end.get(0), GLAM_TagID.TAG_TRANS_END)).getValue());
            // Event 27 and the status UPDATED are expected, as for protocol 2 keys.
            glamd.await(() -> glamd.logged(1001, 27) == 1);
            assertEquals("UPDATED", glamd.service.keyTransStatus.get(1001));
        }
    }

    @Test
    public void keyUploadsEventsAndEndsTheSession() throws Exception {
        try (SogKey key = key(1001, -26.0, 28.0)) {
            // found is type 1, with high and low battery readings of 3900 and 3500 added after its
            // other tags.
            KMsg found = event(key, 11, (short) 1, 910, new byte[] { 1, 1, 1, 1, 1 }, 1700000100);
            found.addTag(tag(GLAM_TagID.TAG_BATTERY_HIGH, 3900L));
            found.addTag(tag(GLAM_TagID.TAG_BATTERY_LOW, 3500L));
            // Type 14 comes between finding and opening; all three events use lock 910 and the tag
            // 01 01 01 01 01.
            KMsg track = event(key, 12, (short) 14, 910, new byte[] { 1, 1, 1, 1, 1 }, 1700000150);
            KMsg opened = event(key, 13, (short) 2, 910, new byte[] { 1, 1, 1, 1, 1 }, 1700000200);
            // The same sequence twice in one upload is processed once and acknowledged twice.
            // The key's details come first, so events are handled for the known key.
            KMsg details = key.msg(GLAM_MsgID.MSG_REQ, tag(GLAM_TagID.TAG_KEY_BOX, "BOX-1001"));
            List<KMsg> acks = key.exchangeMsgs(details, found, track, opened, opened);
            assertEquals(GLAM_MsgID.MSG_EVT.ordinal(), acks.get(0).getMsgID());
            // One MSG_EVT acknowledgement is expected, with four tags: one per event frame, the
            // duplicate included.
            assertEquals(4, acks.get(0).getTagCount());
            DLock lock = glamd.service.locks.values().stream().filter(l -> l.getLockSerialNo() == 910).findFirst().get();
            assertEquals(Lock.eLockState.OPEN, lock.getLockState());
            // Three static log entries for lock 910: found, track and opened once.
            assertEquals(3, glamd.service.staticLog.stream().filter(l -> l.getLockSerialNo() == 910).count());
            assertEquals(1, glamd.service.lids.size());
            // The first battery trend is found's high reading of 3900, filed under key-1001.
            assertEquals(TrendMinimal.eTelemetryType.BATT_HIGH_READING, glamd.service.batteryTrends.get(0).getType());
            assertEquals(3900f, glamd.service.batteryTrends.get(0).getValue(), 0.1);
            assertEquals("key-1001", glamd.service.batteryTrends.get(0).getAccessObjectId());

            // Seeded lock 500 reported with another tag: a latch replacement.
            key.exchangeMsgs(event(key, 14, (short) 3, 500, new byte[] { 9, 9, 9, 9, 9 }, 1800000000));
            // Sequence 14 reported lock 500 with the tag 09 09 09 09 09; that reply itself is not
            // checked.
            assertTrue(glamd.service.replacements.contains("latch lock-a"));

            key.sendMsgs(key.msg(GLAM_MsgID.MSG_REQ, tag(GLAM_TagID.TAG_TRANS_END, 0L)));
            // Ending the session is expected to log event 29 once for 1001.
            glamd.await(() -> glamd.logged(1001, 29) == 1);
        }
    }

    @Test
    public void badCrcAndMissingSerialAreNotHandled() throws Exception {
        try (SogKey key = key(7001, -26.0, 28.0)) {
            // Both frames share one datagram; only bad's frame gets a wrong CRC, crc + 1.
            KMsg bad = event(key, 21, (short) 1, 920, new byte[] { 2, 2, 2, 2, 2 }, 1700000100);
            KMsg good = event(key, 22, (short) 1, 921, new byte[] { 3, 3, 3, 3, 3 }, 1700000100);
            ByteArrayOutputStream datagram = new ByteArrayOutputStream();
            datagram.writeBytes(key.frame(bad, true));
            datagram.writeBytes(key.frame(good, false));
            key.send(datagram.toByteArray());
            List<KMsg> acks = key.receiveMsgs();
            // The ack has one tag, sequence 22: the bad frame is skipped, yet the good frame after
            // it is still read.
            assertEquals(1, acks.get(0).getTagCount());
            assertEquals(22L, ((KTagUInt32) find(acks.get(0), GLAM_TagID.TAG_LOCK_SEQ)).getValue());

            // A whole frame, then one cut off: the whole one is still handled.
            datagram.reset();
            datagram.writeBytes(key.frame(event(key, 24, (short) 1, 921, new byte[] { 3, 3, 3, 3, 3 }, 1700000200), false));
            // Only the first 4 bytes of good's frame: at protocol 3 that is the length byte and 3
            // payload bytes, so the frame is incomplete.
            datagram.write(key.frame(good, false), 0, 4);
            key.send(datagram.toByteArray());
            // Only sequence 24 is acknowledged.
            assertEquals(24L, ((KTagUInt32) find(key.receiveMsgs().get(0), GLAM_TagID.TAG_LOCK_SEQ)).getValue());

            // Built without SogKey.msg, so TAG_KEY_SN is missing.
            KMsg noSerial = new KMsg(GLAM_MsgID.MSG_EVT.ordinal());
            noSerial.addTag(tag(GLAM_TagID.TAG_LOCK_SEQ, 23L));
            // No reply comes, so receiveMsgs returns an empty list after the 3 s timeout.
            assertTrue(key.exchangeMsgs(noSerial).isEmpty());
            // Lock 920 of the bad-CRC frame is expected never to have been created.
            assertNull(glamd.service.locks.values().stream().filter(l -> l.getLockSerialNo() == 920).findFirst().orElse(null));
        }
    }
}
