package com.elranix.sog.protocol.sog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import kmsg.Buffer;
import kmsg.KMsg;
import kmsg.KTagFactory;
import kmsg.KTagString;
import kmsg.KTagUInt32;
import kmsg.KTagUInt8;
import kmsg.Kourier;
import kmsg.KourierErrorCode;

import org.junit.Test;

public class KourierCodecTest {

    @Test
    public void crc8IsThePlainPolynomial() {
        short crc = 0;
        for (byte b : "123456789".getBytes()) crc = CrcUtils.getCrc8(b, crc);
        assertEquals(0xF4, crc); // CRC-8 check value for polynomial 0x07
        assertEquals(CrcUtils.getCrc8((byte) 0xFF, (short) 0), CrcUtils.getCrc8((byte) -1, (short) 0));
    }

    @Test
    public void messageRoundTripsWithTheDictionary() {
        KMsg msg = new KMsg(GLAM.GLAM_MsgID.MSG_REQ.ordinal());
        msg.addTag(KTagFactory.createKTag(GLAM.GLAM_TagID.TAG_KEY_SN.ordinal(), 3001L));
        msg.addTag(KTagFactory.createKTag(GLAM.GLAM_TagID.TAG_KEY_BOX.ordinal(), "BOX"));
        msg.addTag(KTagFactory.createKTag(GLAM.GLAM_TagID.TAG_KEY_MANUAL.ordinal(), (short) 1));
        Kourier out = new Kourier(GLAM.get().DictDef);
        assertNull(out.sendMessage(msg));
        Buffer buffer = new Buffer();
        assertEquals(KourierErrorCode.KOURIER_ERROR_BUFFER_SIZE, out.bytesOut(buffer, 10).pullError().getCode());
        assertNull(out.bytesOut(buffer, 748));

        Kourier in = new Kourier(GLAM.get().DictDef);
        assertNull(in.bytesIn(buffer, buffer.Length()));
        KMsg back = in.getMessage();
        back.gotoFirst();
        assertEquals(3001L, ((KTagUInt32) back.getTag()).getValue());
        assertEquals("BOX", ((KTagString) back.getTag()).getValue());
        assertEquals(1, ((KTagUInt8) back.getTag()).getValue());
        assertNull(back.getTag());
        assertNull(in.getMessage());
    }

    @Test
    public void requestWithoutKeySerialOrWithAWrongTagTypeIsRefused() {
        KMsg noSerial = new KMsg(GLAM.GLAM_MsgID.MSG_REQ.ordinal());
        noSerial.addTag(KTagFactory.createKTag(GLAM.GLAM_TagID.TAG_TRANS_START.ordinal(), 0L));
        assertEquals(KourierErrorCode.KOURIER_ERROR_REQUIRED_TAG, decode(noSerial));
        KMsg wrongType = new KMsg(GLAM.GLAM_MsgID.MSG_REQ.ordinal());
        wrongType.addTag(KTagFactory.createKTag(GLAM.GLAM_TagID.TAG_KEY_SN.ordinal(), "3001"));
        assertEquals(KourierErrorCode.KOURIER_ERROR_TAG_TYPE, decode(wrongType));
    }

    private static KourierErrorCode decode(KMsg msg) {
        Kourier out = new Kourier(GLAM.get().DictDef);
        out.sendMessage(msg);
        Buffer buffer = new Buffer();
        out.bytesOut(buffer, 748);
        Kourier in = new Kourier(GLAM.get().DictDef);
        kmsg.KourierErrors errors = in.bytesIn(buffer, buffer.Length());
        assertNotNull(errors);
        return errors.pullError().getCode();
    }
}
