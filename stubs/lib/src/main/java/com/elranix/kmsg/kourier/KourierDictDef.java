/* Stand-in: a small working replacement for the outside Kourier codec, members the project calls only. */
package com.elranix.kmsg.kourier;

import kmsg.KTag;

/** The messages and tag types both ends of a link agree on. */
public class KourierDictDef {
    private final short id;
    private final short ver;
    private final KourierMsgDef[] msgs;
    private final KourierTagDef[] tags;

    public KourierDictDef(short id, short ver, int nMsg, int nTag, int nMeta,
            KourierMsgDef[] msgs, KourierTagDef[] tags, KourierMetaDef[] metas) {
        this.id = id;
        this.ver = ver;
        this.msgs = msgs;
        this.tags = tags;
    }

    public short getId() { return id; }
    public short getVer() { return ver; }

    /** The definition of message id, or null when the dictionary has none. */
    public KourierMsgDef msg(int msgId) {
        for (KourierMsgDef def : msgs) {
            if (def.getId() == msgId) return def;
        }
        return null;
    }

    /** The type the dictionary gives tag id, or null when it lists no such tag. */
    public KTag.KTagType tagType(int tagId) {
        for (KourierTagDef def : tags) {
            if (def.getTag().intValue() == tagId) return def.getType();
        }
        return null;
    }
}
