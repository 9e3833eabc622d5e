/* Stand-in: a small working replacement for the outside Kourier codec, members the project calls only. */
package kmsg;

import java.util.ArrayList;
import java.util.List;

/** A message: an id, a sequence number and its tags in order, read back through a cursor. */
public class KMsg {
    private final int msgID;
    private int msgSeq;
    private final List<KTag> tags = new ArrayList<KTag>();
    private int cursor;

    public KMsg(int msgID) {
        this.msgID = msgID;
    }

    public void addTag(KTag tag) {
        tags.add(tag);
    }

    /** Moves the cursor to the first tag and returns it without moving past it. */
    public KTag gotoFirst() {
        cursor = 0;
        return tags.isEmpty() ? null : tags.get(0);
    }

    /** The tag under the cursor, moving the cursor on; null past the last tag. */
    public KTag getTag() {
        return cursor < tags.size() ? tags.get(cursor++) : null;
    }

    public int getMsgID() { return msgID; }
    public int getTagCount() { return tags.size(); }
    public int getMsgSeq() { return msgSeq; }
    public void setMsgSeq(int msgSeq) { this.msgSeq = msgSeq; }

    List<KTag> tags() { return tags; }

    /** How many bytes the message takes on the wire. */
    public int getMsgBytes() {
        int size = Kourier.HEADER_LEN;
        for (KTag tag : tags) size += Kourier.TAG_HEADER_LEN + tag.valueBytes().length;
        return size;
    }
}
