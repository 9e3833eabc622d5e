/* Stand-in: a small working replacement for the outside Kourier codec, members the project calls only. */
package kmsg;

import com.elranix.kmsg.kourier.ITag;
import com.elranix.kmsg.kourier.KourierDictDef;
import com.elranix.kmsg.kourier.KourierMsgDef;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;

/**
 * Encodes messages to bytes and decodes bytes to messages with one dictionary. The layout, all
 * big-endian: message id (1 byte), sequence (2), tag count (2), then per tag its id (1), type (1),
 * value length (2) and value. A received tag the dictionary lists must have the listed type, and
 * a received message must carry the tags its definition requires. The methods return null on
 * success.
 */
public class Kourier {
    static final int HEADER_LEN = 5;
    static final int TAG_HEADER_LEN = 4;

    private final KourierDictDef dict;
    private byte[] out;
    private final ArrayDeque<KMsg> in = new ArrayDeque<KMsg>();

    public Kourier(KourierDictDef dict) {
        this.dict = dict;
    }

    public KourierErrors sendMessage(KMsg msg) {
        if (dict.msg(msg.getMsgID()) == null) {
            return new KourierErrors(KourierErrorCode.KOURIER_ERROR_UNKNOWN_MSG);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(msg.getMsgID());
        put16(bytes, msg.getMsgSeq());
        put16(bytes, msg.getTagCount());
        for (KTag tag : msg.tags()) {
            byte[] value = tag.valueBytes();
            bytes.write(tag.getTagID());
            bytes.write(tag.getType().ordinal());
            put16(bytes, value.length);
            bytes.write(value, 0, value.length);
        }
        out = bytes.toByteArray();
        return null;
    }

    /** Moves the encoded message into buffer; a message longer than maxBytes stays unsent. */
    public KourierErrors bytesOut(Buffer buffer, int maxBytes) {
        if (out == null) {
            return new KourierErrors(KourierErrorCode.KOURIER_ERROR_NO_MESSAGE);
        }
        if (out.length > maxBytes) {
            return new KourierErrors(KourierErrorCode.KOURIER_ERROR_BUFFER_SIZE);
        }
        for (byte b : out) {
            buffer.Add((short) (b & 0xFF));
        }
        out = null;
        return null;
    }

    /** Decodes the first len bytes of buffer as one message and queues it for getMessage. */
    public KourierErrors bytesIn(Buffer buffer, int len) {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            b[i] = (byte) (buffer.Bytes.get(i) & 0xFF);
        }
        if (len < HEADER_LEN) {
            return new KourierErrors(KourierErrorCode.KOURIER_ERROR_TRUNCATED);
        }
        KMsg msg = new KMsg(b[0] & 0xFF);
        KourierMsgDef def = dict.msg(msg.getMsgID());
        if (def == null) {
            return new KourierErrors(KourierErrorCode.KOURIER_ERROR_UNKNOWN_MSG);
        }
        msg.setMsgSeq(get16(b, 1));
        int count = get16(b, 3);
        int pos = HEADER_LEN;
        for (int t = 0; t < count; t++) {
            if (pos + TAG_HEADER_LEN > len) {
                return new KourierErrors(KourierErrorCode.KOURIER_ERROR_TRUNCATED);
            }
            int tagId = b[pos] & 0xFF;
            int typeNo = b[pos + 1] & 0xFF;
            int valueLen = get16(b, pos + 2);
            pos += TAG_HEADER_LEN;
            if (pos + valueLen > len) {
                return new KourierErrors(KourierErrorCode.KOURIER_ERROR_TRUNCATED);
            }
            KTag.KTagType listed = dict.tagType(tagId);
            if (typeNo >= KTag.KTagType.values().length || (listed != null && listed.ordinal() != typeNo)) {
                return new KourierErrors(KourierErrorCode.KOURIER_ERROR_TAG_TYPE);
            }
            byte[] value = java.util.Arrays.copyOfRange(b, pos, pos + valueLen);
            KTag tag = KTagFactory.fromBytes(tagId, KTag.KTagType.values()[typeNo], value);
            if (tag == null) {
                return new KourierErrors(KourierErrorCode.KOURIER_ERROR_TAG_TYPE);
            }
            msg.addTag(tag);
            pos += valueLen;
        }
        if (def.getReqTags() != null) {
            for (ITag required : def.getReqTags()) {
                if (!carries(msg, required.intValue())) {
                    return new KourierErrors(KourierErrorCode.KOURIER_ERROR_REQUIRED_TAG);
                }
            }
        }
        in.add(msg);
        return null;
    }

    /** The next decoded message, or null when none is left. */
    public KMsg getMessage() {
        return in.poll();
    }

    private static boolean carries(KMsg msg, int tagId) {
        for (KTag tag : msg.tags()) {
            if (tag.getTagID() == tagId) return true;
        }
        return false;
    }

    private static void put16(ByteArrayOutputStream bytes, int value) {
        bytes.write((value >> 8) & 0xFF);
        bytes.write(value & 0xFF);
    }

    private static int get16(byte[] b, int at) {
        return ((b[at] & 0xFF) << 8) | (b[at + 1] & 0xFF);
    }
}
