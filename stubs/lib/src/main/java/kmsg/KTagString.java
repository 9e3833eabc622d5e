/* Stand-in: a small working replacement for the outside Kourier codec, members the project calls only. */
package kmsg;

import java.nio.charset.StandardCharsets;

/** UTF-8 text; a null value goes out as empty text. */
public class KTagString extends KTag {
    private final String value;

    public KTagString(int tagID, String value) {
        super(tagID);
        this.value = value == null ? "" : value;
    }

    public String getValue() { return value; }

    public KTagType getType() { return KTagType.KT_STRING; }

    byte[] valueBytes() { return value.getBytes(StandardCharsets.UTF_8); }
}
