/* Stand-in: a small working replacement for the outside Kourier codec, members the project calls only. */
package kmsg;

public class KTagUInt8 extends KTag {
    private final short value;

    public KTagUInt8(int tagID, short value) {
        super(tagID);
        this.value = (short) (value & 0xFF);
    }

    public short getValue() { return value; }

    public KTagType getType() { return KTagType.KT_UINT8; }

    byte[] valueBytes() { return new byte[] { (byte) value }; }
}
