/* Stand-in: a small working replacement for the outside Kourier codec, members the project calls only. */
package com.elranix.kmsg.kourier;

/** A tag id of a dictionary. */
public interface ITag {
    int intValue();
}
