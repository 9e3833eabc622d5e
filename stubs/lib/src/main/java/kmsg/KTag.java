/* Stand-in: a small working replacement for the outside Kourier codec, members the project calls only. */
package kmsg;

/** One tag of a message: an id and a typed value. */
public abstract class KTag {
    public enum KTagType { KT_NULL, KT_UINT8, KT_UINT16, KT_UINT32, KT_STRING, KT_BYTES }

    private final int tagID;

    protected KTag(int tagID) {
        this.tagID = tagID;
    }

    public int getTagID() {
        return tagID;
    }

    public abstract KTagType getType();

    /** The value as it goes on the wire. */
    abstract byte[] valueBytes();
}
