package com.elranix.glam.server;

import static org.junit.Assert.assertEquals;

import com.elranix.sog.protocol.sog.CrcUtils;
import com.elranix.sog.protocol.sog.GLAM;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import com.elranix.kmsg.kourier.KourierDictDef;
import com.elranix.kmsg.kourier.KourierMetaDef;
import com.elranix.kmsg.kourier.KourierMsgDef;

import kmsg.Buffer;
import kmsg.KMsg;
import kmsg.KTag;
import kmsg.KTagFactory;
import kmsg.Kourier;

/**
 * A SoG key: the PDU handshake, then Kourier messages framed as length, payload and CRC-8 (one
 * length byte below protocol 7, two from 7 on).
 */
public class SogKey extends TestKey {
    /** The key's side of the dictionary: glamd's replies carry no key serial, so it requires none. */
    private static final KourierDictDef KEY_DICT = keyDictionary();

    public final int version;
    public final int serial;

    public SogKey(int glamdPort, int version, int serial) throws IOException {
        super(glamdPort);
        this.version = version;
        this.serial = serial;
    }

    /** HELLO, the REPLY with the version both speak, then the ACK with the key's position. */
    public SogKey handshake(double lat, double lon) throws IOException {
        ByteBuffer reply = exchange(setup(version, 1, serial, lat, lon));
        assertEquals(2, reply.get(3));
        send(setup(version, 3, serial, lat, lon));
        return this;
    }

    /** A message that carries the key's serial first, as the dictionary requires of some. */
    public KMsg msg(GLAM.GLAM_MsgID id, KTag... tags) {
        KMsg msg = new KMsg(id.ordinal());
        msg.addTag(KTagFactory.createKTag(GLAM.GLAM_TagID.TAG_KEY_SN.ordinal(), (long) serial));
        for (KTag t : tags) msg.addTag(t);
        return msg;
    }

    public static KTag tag(GLAM.GLAM_TagID id, long value) {
        return KTagFactory.createKTag(id.ordinal(), value);
    }

    public static KTag tag(GLAM.GLAM_TagID id, short value) {
        return KTagFactory.createKTag(id.ordinal(), value);
    }

    public static KTag tag(GLAM.GLAM_TagID id, String value) {
        return KTagFactory.createKTag(id.ordinal(), value);
    }

    public static KTag tag(GLAM.GLAM_TagID id, byte[] value) {
        return KTagFactory.createKTag(id.ordinal(), value);
    }

    public static KTag tag(GLAM.GLAM_TagID id) {
        return KTagFactory.createKTag(id.ordinal());
    }

    /** The framed bytes of msg; a wrong CRC when badCrc. */
    public byte[] frame(KMsg msg, boolean badCrc) {
        Kourier kourier = new Kourier(GLAM.get().DictDef);
        kourier.sendMessage(msg);
        Buffer buffer = new Buffer();
        kourier.bytesOut(buffer, 2048);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (version >= 7) out.write(buffer.Length() >> 8);
        out.write(buffer.Length());
        short crc = 0;
        for (short b : buffer.Bytes) {
            crc = CrcUtils.getCrc8((byte) b, crc);
            out.write(b);
        }
        out.write(badCrc ? crc + 1 : crc);
        return out.toByteArray();
    }

    public void sendMsgs(KMsg... msgs) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (KMsg m : msgs) out.writeBytes(frame(m, false));
        send(out.toByteArray());
    }

    /** The messages of the next datagram from glamd (none when nothing comes). */
    public List<KMsg> receiveMsgs() throws IOException {
        List<KMsg> msgs = new ArrayList<KMsg>();
        ByteBuffer data = receive();
        Kourier kourier = new Kourier(KEY_DICT);
        while (data != null && data.hasRemaining()) {
            int len = version >= 7 ? data.getShort() & 0xFFFF : data.get() & 0xFF;
            Buffer buffer = new Buffer();
            short crc = 0;
            for (int i = 0; i < len; i++) {
                byte b = data.get();
                crc = CrcUtils.getCrc8(b, crc);
                buffer.Add(b);
            }
            assertEquals((byte) crc, data.get());
            assertEquals(null, kourier.bytesIn(buffer, len));
        }
        for (KMsg m; (m = kourier.getMessage()) != null;) msgs.add(m);
        return msgs;
    }

    public List<KMsg> exchangeMsgs(KMsg... msgs) throws IOException {
        sendMsgs(msgs);
        return receiveMsgs();
    }

    private static KourierDictDef keyDictionary() {
        GLAM glam = GLAM.get();
        KourierMsgDef[] msgs = new KourierMsgDef[glam.glam_msg_list.length];
        for (int i = 0; i < msgs.length; i++) msgs[i] = new KourierMsgDef(glam.glam_msg_list[i].getId(), 0, null);
        return new KourierDictDef(glam.dictID, glam.dictVer, msgs.length, glam.glam_tag_list.length, 0, msgs, glam.glam_tag_list, new KourierMetaDef[0]);
    }

    /** The first tag with id in msg, or null. */
    public static KTag find(KMsg msg, GLAM.GLAM_TagID id) {
        msg.gotoFirst();
        for (KTag t; (t = msg.getTag()) != null;) {
            if (t.getTagID() == id.ordinal()) return t;
        }
        return null;
    }
}
