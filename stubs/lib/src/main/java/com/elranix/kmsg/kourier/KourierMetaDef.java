/* Stand-in: a small working replacement for the outside Kourier codec, members the project calls only. */
package com.elranix.kmsg.kourier;

/** A meta definition; the dictionaries in use define none. */
public class KourierMetaDef {
}
