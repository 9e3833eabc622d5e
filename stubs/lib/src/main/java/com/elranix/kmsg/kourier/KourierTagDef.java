/* Stand-in: a small working replacement for the outside Kourier codec, members the project calls only. */
package com.elranix.kmsg.kourier;

import kmsg.KTag;

/** The value type of one tag. */
public class KourierTagDef {
    private final ITag tag;
    private final KTag.KTagType type;

    public KourierTagDef(ITag tag, KTag.KTagType type) {
        this.tag = tag;
        this.type = type;
    }

    public ITag getTag() { return tag; }
    public KTag.KTagType getType() { return type; }
}
