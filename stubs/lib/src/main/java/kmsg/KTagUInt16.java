/* Stand-in: a small working replacement for the outside Kourier codec, members the project calls only. */
package kmsg;

public class KTagUInt16 extends KTag {
    private final int value;

    public KTagUInt16(int tagID, int value) {
        super(tagID);
        this.value = value & 0xFFFF;
    }

    public int getValue() { return value; }

    public KTagType getType() { return KTagType.KT_UINT16; }

    byte[] valueBytes() { return new byte[] { (byte) (value >> 8), (byte) value }; }
}
