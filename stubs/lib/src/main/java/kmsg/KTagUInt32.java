/* Stand-in: a small working replacement for the outside Kourier codec, members the project calls only. */
package kmsg;

/** An unsigned 32 bit value; only the low 32 bits of what is given are kept. */
public class KTagUInt32 extends KTag {
    private final long value;

    public KTagUInt32(int tagID, long value) {
        super(tagID);
        this.value = value & 0xFFFFFFFFL;
    }

    public long getValue() { return value; }

    public KTagType getType() { return KTagType.KT_UINT32; }

    byte[] valueBytes() {
        return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
    }
}
