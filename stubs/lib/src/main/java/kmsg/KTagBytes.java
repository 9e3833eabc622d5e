/* Stand-in: a small working replacement for the outside Kourier codec, members the project calls only. */
package kmsg;

public class KTagBytes extends KTag {
    private final byte[] value;

    public KTagBytes(int tagID, byte[] value) {
        super(tagID);
        this.value = value;
    }

    public byte[] getValue() { return value; }

    public KTagType getType() { return KTagType.KT_BYTES; }

    byte[] valueBytes() { return value == null ? new byte[0] : value; }
}
