/*
 * With the service stopped, a protocol 3 key of serial 1001 asks for its schedules. The test
 * expects the reply to close the download with TAG_TRANS_END 0 and a notify message.
 */
package com.elranix.sog.protocol;

import static com.elranix.glam.server.SogKey.find;
import static com.elranix.glam.server.SogKey.tag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.elranix.glam.server.GlamdRunner;
import com.elranix.glam.server.SogKey;
import com.elranix.sog.protocol.sog.GLAM.GLAM_MsgID;
import com.elranix.sog.protocol.sog.GLAM.GLAM_TagID;

import kmsg.KMsg;
import kmsg.KTagUInt32;

import org.junit.ClassRule;
import org.junit.Test;

/** A SoG key while the service is down. */
public class ServiceDownTest {
    @ClassRule
    public static GlamdRunner glamd = new GlamdRunner("");

    @Test
    public void failedScheduleFetchIsToldToTheKey() throws Exception {
        glamd.service.stop();
        // The handshake still has to succeed, since it asserts the REPLY while the service is
        // stopped.
        try (SogKey key = new SogKey(glamd.udpPort, 3, 1001).handshake(-26.0, 28.0)) {
            // Only the first message of the reply datagram is checked.
            KMsg end = key.exchangeMsgs(key.msg(GLAM_MsgID.MSG_REQ, tag(GLAM_TagID.TAG_TRANS_START, 0L))).get(0);
            assertEquals(0L, ((KTagUInt32) find(end, GLAM_TagID.TAG_TRANS_END)).getValue());
            assertNotNull(find(end, GLAM_TagID.TAG_NOTIFY_MSG));
        }
    }
}
