/*
 * Exercises protocol 7 keys with fingerprints against the glamd of the class rule. request opens a
 * session for key 7001 and handshakes. It sends one MSG_REQ with box, software version, file
 * version, start and, if given, print data, and returns every message of the single reply
 * datagram. ids reduces these messages to their ids for list comparison. The tests cover a
 * matching print, an unknown print, a missing print, exempt software versions, a key without the
 * validated flag, configuration and enrolment.
 */
package com.elranix.sog.protocol;

import static com.elranix.glam.server.SogKey.find;
import static com.elranix.glam.server.SogKey.tag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.api.Key;
import com.elranix.glam.server.GlamdRunner;
import com.elranix.glam.server.SogKey;
import com.elranix.sog.protocol.sog.GLAM.GLAM_MsgID;
import com.elranix.sog.protocol.sog.GLAM.GLAM_TagID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kmsg.KMsg;
import kmsg.KTag;
import kmsg.KTagString;
import kmsg.KTagUInt32;
import kmsg.KTagUInt8;

import org.junit.ClassRule;
import org.junit.Test;

/** Fingerprint keys (protocol 7) against glamd and the stand-in service. */
public class FingerprintKeyTest {
    @ClassRule
    public static GlamdRunner glamd = new GlamdRunner("");

    /** A session of key 7001 that asks for its transactions with the given software version and print. */
    static List<KMsg> request(String software, byte[] print) throws Exception {
        // Protocol 7 frames have two-byte lengths; handshake asserts the REPLY before it sends the
        // ACK.
        try (SogKey key = new SogKey(glamd.udpPort, 7, 7001).handshake(-26.0, 28.0)) {
            List<KTag> tags = new ArrayList<KTag>(Arrays.asList(tag(GLAM_TagID.TAG_KEY_BOX, "BOX-7001"),
                    tag(GLAM_TagID.TAG_KEY_SW, software), tag(GLAM_TagID.TAG_FILE_VERSION, 2L), tag(GLAM_TagID.TAG_TRANS_START, 0L)));
            if (print != null) tags.add(tag(GLAM_TagID.TAG_FINGERPRINT_DATA, print));
            // The key is closed on return, so each call comes from a new local port and glamd
            // gives it a new session.
            return key.exchangeMsgs(key.msg(GLAM_MsgID.MSG_REQ, tags.toArray(new KTag[0])));
        }
    }

    static List<Integer> ids(List<KMsg> msgs) {
        List<Integer> ids = new ArrayList<Integer>();
        for (KMsg m : msgs) ids.add(m.getMsgID());
        return ids;
    }

    @Test
    public void matchingPrintGetsItsKeyholdersTransactions() throws Exception {
        // The print 5, 6, 7, 8 is expected to match holder u-2, whose transaction is on lock 501.
        List<KMsg> msgs = request("20.1.0", new byte[] { 5, 6, 7, 8 });
        // The rule has no lock operations, so no lock info goes with it.
        assertEquals(Arrays.asList(GLAM_MsgID.MSG_FINGERPRINT_INFO.ordinal(), GLAM_MsgID.MSG_TRANS.ordinal(),
                GLAM_MsgID.MSG_USER_INFO.ordinal()), ids(msgs));
        // Reply order is fingerprint info at index 0, the transaction at 1 and user info at 2.
        assertEquals("u-2", ((KTagString) find(msgs.get(2), GLAM_TagID.TAG_USER_ID)).getValue());
        assertEquals(501L, ((KTagUInt32) find(msgs.get(1), GLAM_TagID.TAG_LOCK_SN)).getValue());
    }

    @Test
    public void printOfNobodyOrNoPrintIsRefusedUnlessTheVersionIsExempt() throws Exception {
        // A two-byte print that matches nobody gets back only a MSG_REQ carrying the notify text.
        List<KMsg> mismatch = request("20.1.0", new byte[] { 9, 9 });
        assertEquals(Arrays.asList(GLAM_MsgID.MSG_REQ.ordinal()), ids(mismatch));
        assertEquals("Fingerprint mismatch", ((KTagString) find(mismatch.get(0), GLAM_TagID.TAG_NOTIFY_MSG)).getValue());

        // Version 20.1.0 without a print is refused the same way, while 13.4.0 without a print
        // still gets transactions.
        assertEquals(Arrays.asList(GLAM_MsgID.MSG_REQ.ordinal()), ids(request("20.1.0", null)));
        assertTrue(ids(request("13.4.0", null)).contains(GLAM_MsgID.MSG_TRANS.ordinal()));
    }

    @Test
    public void ruleNeedingVerificationIsNotSentWithoutPrints() throws Exception {
        // An exempt key asks by serial: the transaction of u-1 carries no prints, but its rule
        // needs u-2 to verify, so it is not sent; the one of u-2 is.
        List<Long> locks = new ArrayList<Long>();
        // Only MSG_TRANS messages are kept; their lock serials show whose transactions were sent.
        for (KMsg m : request("13.4.0", null)) {
            if (m.getMsgID() == GLAM_MsgID.MSG_TRANS.ordinal()) locks.add(((KTagUInt32) find(m, GLAM_TagID.TAG_LOCK_SN)).getValue());
        }
        // Only lock 501, the transaction of u-2 as in the first test, is expected.
        assertEquals(Arrays.asList(501L), locks);
    }

    @Test
    public void keyWithoutValidatedFlagGetsNoTransactions() throws Exception {
        // The key is put straight into the service's key map without the validated flag being set.
        Key unset = new Key();
        unset.setKeyId("key-7003");
        unset.setKeySerialNo(7003);
        unset.setKeyBoxNo("BOX-7003");
        unset.setKeyMode(Key.eKeyOperationMode.AUTOMATIC);
        unset.setLogLoginEvents(true);
        // Keyed by 7003, the serial the SogKey below logs on with.
        glamd.service.keys.put(7003, unset);
        try (SogKey key = new SogKey(glamd.udpPort, 7, 7003).handshake(-26.0, 28.0)) {
            List<KMsg> msgs = key.exchangeMsgs(key.msg(GLAM_MsgID.MSG_REQ, tag(GLAM_TagID.TAG_KEY_BOX, "BOX-7003"),
                    tag(GLAM_TagID.TAG_KEY_SW, "13.4.0"), tag(GLAM_TagID.TAG_TRANS_START, 0L)));
            // Even with exempt version 13.4.0, only the closing MSG_REQ is expected.
            assertEquals(Arrays.asList(GLAM_MsgID.MSG_REQ.ordinal()), ids(msgs));
        }
    }

    @Test
    public void configurationCarriesEnrolmentAndPrintCount() throws Exception {
        try (SogKey key = new SogKey(glamd.udpPort, 7, 7001).handshake(-26.0, 28.0)) {
            // A MSG_REQ carrying TAG_KEY_MANUAL 0 is expected to be answered first by the
            // configuration message.
            KMsg cfg = key.exchangeMsgs(key.msg(GLAM_MsgID.MSG_REQ, tag(GLAM_TagID.TAG_KEY_MANUAL, (short) 0))).get(0);
            assertEquals(GLAM_MsgID.MSG_CFG.ordinal(), cfg.getMsgID());
            // 2 | 4 is 6, so both bits are expected set; the print count is expected to be 2.
            assertEquals(2 | 4, ((KTagUInt8) find(cfg, GLAM_TagID.TAG_KEY_MANUAL)).getValue());
            assertEquals(2, ((KTagUInt8) find(cfg, GLAM_TagID.TAG_FINGERPRINT_COUNT)).getValue());
        }
    }

    @Test
    public void enrolmentEventEnrolsThePrint() throws Exception {
        try (SogKey key = new SogKey(glamd.udpPort, 7, 7001).handshake(-26.0, 28.0)) {
            // An event of type 73 with sequence 31, time 1700000300 and print bytes 1, 2, 3.
            List<KMsg> ack = key.exchangeMsgs(key.msg(GLAM_MsgID.MSG_EVT, tag(GLAM_TagID.TAG_LOCK_SEQ, 31L),
                    tag(GLAM_TagID.TAG_EVT_TYPE, (short) 73), tag(GLAM_TagID.TAG_LOCK_TIME, 1700000300L),
                    tag(GLAM_TagID.TAG_FINGERPRINT_DATA, new byte[] { 1, 2, 3 })));
            // The acknowledgement echoes sequence 31.
            assertEquals(31L, ((KTagUInt32) find(ack.get(0), GLAM_TagID.TAG_LOCK_SEQ)).getValue());
            // The service holds one enrolled print for 7001, with the given data text and the
            // event's time as its enrolment time.
            assertEquals("AQID", glamd.service.enrolled.get(7001).get(0).getData());
            assertEquals(Integer.valueOf(1700000300), glamd.service.enrolled.get(7001).get(0).getEnrolledOn());
            // The log is checked by polling, up to 10 s, for exactly one entry of event 73.
            glamd.await(() -> glamd.logged(7001, 73) == 1);
        }
    }
}
