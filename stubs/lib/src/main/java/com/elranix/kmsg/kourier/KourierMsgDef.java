/* Stand-in: a small working replacement for the outside Kourier codec, members the project calls only. */
package com.elranix.kmsg.kourier;

import java.util.ArrayList;

/** One message id and the tags a received message of that id must carry. */
public class KourierMsgDef {
    private final int id;
    private final int reqCount;
    private final ArrayList<ITag> reqTags;

    public KourierMsgDef(int id, int reqCount, ArrayList<ITag> reqTags) {
        this.id = id;
        this.reqCount = reqCount;
        this.reqTags = reqTags;
    }

    public int getId() { return id; }
    public int getReqCount() { return reqCount; }
    public ArrayList<ITag> getReqTags() { return reqTags; }
}
