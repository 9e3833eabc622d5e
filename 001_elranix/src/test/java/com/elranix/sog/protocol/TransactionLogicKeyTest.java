/*
 * Drives SogKey clients against glamd over its UDP port and checks the replies for transactions,
 * oversized rules, keys that get nothing, single-lock schedules, notifications and configuration.
 * Each test opens a key with key(), sends a request with exchangeMsgs and reads reply tags with
 * find. One daemon serves the whole class, so its event log and the service's sitesCleared set are
 * shared by every test. In a full run the key echoes back each message's sequence number and then
 * sends TAG_TRANS_END.
 */
package com.elranix.sog.protocol;

import static com.elranix.glam.server.SogKey.find;
import static com.elranix.glam.server.SogKey.tag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.server.GlamdRunner;
import com.elranix.glam.server.SogKey;
import com.elranix.sog.protocol.sog.GLAM.GLAM_MsgID;
import com.elranix.sog.protocol.sog.GLAM.GLAM_TagID;

import java.util.List;

import kmsg.KMsg;
import kmsg.KTagString;
import kmsg.KTagUInt32;
import kmsg.KTagUInt8;

import org.junit.ClassRule;
import org.junit.Test;

/** Transaction-logic keys (protocol 4 to 6) against glamd and the stand-in service. */
public class TransactionLogicKeyTest {
    /**
     * Started once for the class; every key reaches it through its udpPort.
     */
    @ClassRule
    public static GlamdRunner glamd = new GlamdRunner("");

    /**
     * The key takes messages only after the handshake reports lat and lon; every test uses -26.0,
     * 28.0 and closes the key with try-with-resources.
     */
    static SogKey key(int version, int serial, double lat, double lon) throws Exception {
        return new SogKey(glamd.udpPort, version, serial).handshake(lat, lon);
    }

    /** The key's request to start: its box and a software version that needs no print. */
    static KMsg start(SogKey key) {
        // The box name is built from the serial, so serial 5001 sends BOX-5001; the start value is
        // 0.
        return key.msg(GLAM_MsgID.MSG_REQ, tag(GLAM_TagID.TAG_KEY_BOX, "BOX-" + key.serial),
                tag(GLAM_TagID.TAG_KEY_SW, "13.0.1"), tag(GLAM_TagID.TAG_TRANS_START, 0L));
    }

    /**
     * Reads the sequence number a sent message carries; the confirmation echoes these back.
     */
    static long seq(KMsg msg) {
        return ((KTagUInt32) find(msg, GLAM_TagID.TAG_LOCK_SEQ)).getValue();
    }

    @Test
    public void siteLogicTransactionsWithRuleSetsAreSentAndConfirmed() throws Exception {
        try (SogKey key = key(5, 5001, -26.0, 28.0)) {
            List<KMsg> msgs = key.exchangeMsgs(start(key));
            // The first reply is the transaction for lock 500 at Main site, with a power-down
            // value of 120.
            KMsg trans = msgs.get(0);
            assertEquals(GLAM_MsgID.MSG_TRANS.ordinal(), trans.getMsgID());
            assertEquals(500L, ((KTagUInt32) find(trans, GLAM_TagID.TAG_LOCK_SN)).getValue());
            assertEquals("Main site", ((KTagString) find(trans, GLAM_TagID.TAG_SITE_NAME)).getValue());
            assertEquals(120L, ((KTagUInt32) find(trans, GLAM_TagID.TAG_KEY_POWER_DOWN)).getValue());
            // The OR rule set and its AND child.
            assertNotNull(find(trans, GLAM_TagID.TAG_LOGIC_OR));
            assertNotNull(find(trans, GLAM_TagID.TAG_LOGIC_AND));
            // The batch closes with a MSG_LOCK_INFO, which is confirmed along with the
            // transactions.
            assertEquals(GLAM_MsgID.MSG_LOCK_INFO.ordinal(), msgs.get(msgs.size() - 1).getMsgID());

            KMsg confirm = key.msg(GLAM_MsgID.MSG_TRANS);
            // One MSG_TRANS confirms the whole batch by carrying every received sequence number,
            // the lock-info message's included.
            for (KMsg m : msgs) confirm.addTag(tag(GLAM_TagID.TAG_LOCK_SEQ, seq(m)));
            List<KMsg> end = key.exchangeMsgs(confirm);
            // Once everything is confirmed, glamd replies with TAG_TRANS_END 0 and no
            // notification.
            assertEquals(GLAM_MsgID.MSG_REQ.ordinal(), end.get(0).getMsgID());
            assertEquals(0L, ((KTagUInt32) find(end.get(0), GLAM_TagID.TAG_TRANS_END)).getValue());
            assertNull(find(end.get(0), GLAM_TagID.TAG_NOTIFY_MSG));

            key.sendMsgs(key.msg(GLAM_MsgID.MSG_REQ, tag(GLAM_TagID.TAG_TRANS_END, 0L)));
            // sendMsgs reads no reply, so the test polls until glamd has logged event 29 for key
            // 5001 exactly once.
            glamd.await(() -> glamd.logged(5001, 29) == 1);
            // Transactions were sent, so the key's site is not cleared.
            assertTrue(glamd.service.sitesCleared.isEmpty());
        }
    }

    @Test
    public void messageLongerThanOneLengthByteIsNotSent() throws Exception {
        // The second rule of 5004 names 24 locks: more than the 255 bytes that one length byte
        // frames below protocol 7. The key gets only the first rule, whole.
        try (SogKey key = key(5, 5004, -26.0, 28.0)) {
            // Exactly one message, for lock serial 504, comes back, so the oversize rule is
            // dropped rather than split or cut short.
            List<KMsg> msgs = key.exchangeMsgs(start(key));
            assertEquals(1, msgs.size());
            assertEquals(504L, ((KTagUInt32) find(msgs.get(0), GLAM_TagID.TAG_LOCK_SN)).getValue());
        }
    }

    @Test
    public void invalidatedOrOutOfRangeKeysGetNoTransactions() throws Exception {
        // Key 5002 gets a single reply holding TAG_TRANS_END 0 and no transactions.
        try (SogKey key = key(5, 5002, -26.0, 28.0)) {
            List<KMsg> msgs = key.exchangeMsgs(start(key));
            assertEquals(1, msgs.size());
            assertEquals(0L, ((KTagUInt32) find(msgs.get(0), GLAM_TagID.TAG_TRANS_END)).getValue());
        }
        // Key 5003 on protocol 4 is told it is not close to a site; after it ends the run the
        // service clears its site, unlike the first test, where the set stays empty.
        try (SogKey key = key(4, 5003, -26.0, 28.0)) {
            List<KMsg> msgs = key.exchangeMsgs(start(key));
            assertEquals(GLAM_MsgID.MSG_REQ.ordinal(), msgs.get(0).getMsgID());
            assertEquals("Not close to a site", ((KTagString) find(msgs.get(0), GLAM_TagID.TAG_NOTIFY_MSG)).getValue());
            key.sendMsgs(key.msg(GLAM_MsgID.MSG_REQ, tag(GLAM_TagID.TAG_TRANS_END, 0L)));
            glamd.await(() -> glamd.service.sitesCleared.contains(5003));
        }
    }

    @Test
    public void dynamicScheduleForOneLock() throws Exception {
        try (SogKey key = key(5, 5001, -26.0, 28.0)) {
            // A request naming one lock by its tag gets that lock's transaction, described as
            // Front gate.
            List<KMsg> msgs = key.exchangeMsgs(key.msg(GLAM_MsgID.MSG_REQ, tag(GLAM_TagID.TAG_LOCK_TAG, new byte[] { 0, 0x41, (byte) 0x89, 0x37, 0x4B })));
            assertEquals(GLAM_MsgID.MSG_TRANS.ordinal(), msgs.get(0).getMsgID());
            assertEquals("Front gate", ((KTagString) find(msgs.get(0), GLAM_TagID.TAG_LOCK_DESC)).getValue());
            // The confirmation is framed and sent directly, without reading any reply.
            key.send(key.frame(key.msg(GLAM_MsgID.MSG_TRANS, tag(GLAM_TagID.TAG_LOCK_SEQ, seq(msgs.get(0)))), false));
        }
        try (SogKey key = key(5, 5001, -26.0, 28.0)) {
            // A different tag gets a plain TAG_TRANS_END 0 instead of a transaction.
            List<KMsg> msgs = key.exchangeMsgs(key.msg(GLAM_MsgID.MSG_REQ, tag(GLAM_TagID.TAG_LOCK_TAG, new byte[] { 0, 0, 0, 0, 9 })));
            assertEquals(GLAM_MsgID.MSG_REQ.ordinal(), msgs.get(0).getMsgID());
            assertEquals(0L, ((KTagUInt32) find(msgs.get(0), GLAM_TagID.TAG_TRANS_END)).getValue());
        }
    }

    @Test
    public void notificationsAndConfiguration() throws Exception {
        try (SogKey key = key(5, 5001, -26.0, 28.0)) {
            // An empty TAG_NOTIFY_MSG asks for the key's notification; the MSG_SET reply reuses
            // TAG_LOCK_STATUS for the deadline text and TAG_LOCK_DESC for the colour.
            KMsg set = key.exchangeMsgs(key.msg(GLAM_MsgID.MSG_REQ, tag(GLAM_TagID.TAG_NOTIFY_MSG, ""))).get(0);
            assertEquals(GLAM_MsgID.MSG_SET.ordinal(), set.getMsgID());
            assertEquals("Return key", ((KTagString) find(set, GLAM_TagID.TAG_NOTIFY_MSG)).getValue());
            assertEquals("by 17:00", ((KTagString) find(set, GLAM_TagID.TAG_LOCK_STATUS)).getValue());
            assertEquals("RED", ((KTagString) find(set, GLAM_TagID.TAG_LOCK_DESC)).getValue());

            // 5001 is MANUAL without access to other keys: bit 0 only.
            KMsg cfg = key.exchangeMsgs(key.msg(GLAM_MsgID.MSG_REQ, tag(GLAM_TagID.TAG_KEY_MANUAL, (short) 0))).get(0);
            // The request sent 0 and the reply holds 1, so the value comes from what is stored for
            // the key, not from the request.
            assertEquals(GLAM_MsgID.MSG_CFG.ordinal(), cfg.getMsgID());
            assertEquals(1, ((KTagUInt8) find(cfg, GLAM_TagID.TAG_KEY_MANUAL)).getValue());
        }
        try (SogKey key = key(5, 5001, -26.0, 28.0)) {
            // A key that reports its details as manual with access to other keys (3) stays manual.
            KMsg cfg = key.exchangeMsgs(key.msg(GLAM_MsgID.MSG_REQ, tag(GLAM_TagID.TAG_KEY_BOX, "BOX-5001"),
                    tag(GLAM_TagID.TAG_KEY_MANUAL, (short) 3))).get(0);
            assertEquals(1, ((KTagUInt8) find(cfg, GLAM_TagID.TAG_KEY_MANUAL)).getValue());
        }
        try (SogKey key = key(6, 5003, -26.0, 28.0)) {
            // A key without a notification still gets the tag, holding an empty string.
            KMsg none = key.exchangeMsgs(key.msg(GLAM_MsgID.MSG_REQ, tag(GLAM_TagID.TAG_NOTIFY_MSG, ""))).get(0);
            assertEquals("", ((KTagString) find(none, GLAM_TagID.TAG_NOTIFY_MSG)).getValue());
            // AUTOMATIC with access to other keys: bit 1 only.
            KMsg cfg = key.exchangeMsgs(key.msg(GLAM_MsgID.MSG_REQ, tag(GLAM_TagID.TAG_KEY_MANUAL, (short) 1))).get(0);
            // Sending 1 returns 2, again the stored bit pattern rather than the request's.
            assertEquals(2, ((KTagUInt8) find(cfg, GLAM_TagID.TAG_KEY_MANUAL)).getValue());
        }
    }
}
