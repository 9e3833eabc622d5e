/* Stand-in: a small working replacement for the outside Kourier codec, members the project calls only. */
package kmsg;

/** A tag that carries no value: its presence is the message. */
public class KTagNull extends KTag {
    public KTagNull(int tagID) { super(tagID); }

    public KTagType getType() { return KTagType.KT_NULL; }

    byte[] valueBytes() { return new byte[0]; }
}
