/* Stand-in: a small working replacement for the outside Kourier codec, members the project calls only. */
package kmsg;

/** Makes the tag whose type fits the value given. */
public class KTagFactory {
    public static KTag createKTag(int tagID) { return new KTagNull(tagID); }

    public static KTag createKTag(int tagID, short value) { return new KTagUInt8(tagID, value); }

    public static KTag createKTag(int tagID, long value) { return new KTagUInt32(tagID, value); }

    public static KTag createKTag(int tagID, String value) { return new KTagString(tagID, value); }

    public static KTag createKTag(int tagID, byte[] value) { return new KTagBytes(tagID, value); }

    /** A tag of the given type read from the wire, or null when the value does not fit the type. */
    static KTag fromBytes(int tagID, KTag.KTagType type, byte[] v) {
        switch (type) {
            case KT_NULL:
                return v.length == 0 ? new KTagNull(tagID) : null;
            case KT_UINT8:
                return v.length == 1 ? new KTagUInt8(tagID, (short) (v[0] & 0xFF)) : null;
            case KT_UINT16:
                return v.length == 2 ? new KTagUInt16(tagID, ((v[0] & 0xFF) << 8) | (v[1] & 0xFF)) : null;
            case KT_UINT32:
                if (v.length != 4) return null;
                long value = 0;
                for (byte b : v) value = (value << 8) | (b & 0xFF);
                return new KTagUInt32(tagID, value);
            case KT_STRING:
                return new KTagString(tagID, new String(v, java.nio.charset.StandardCharsets.UTF_8));
            default:
                return new KTagBytes(tagID, v);
        }
    }
}
