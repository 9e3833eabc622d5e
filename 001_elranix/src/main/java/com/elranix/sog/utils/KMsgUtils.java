package com.elranix.sog.utils;

import kmsg.KMsg;
import kmsg.KTag;

/**
 * Utility class providing methods for processing KMsg structures.
 */
public class KMsgUtils {

    /**
     * Prints the ID of each tag in a KMsg object to standard output, one per line.
     *
     * @param msg Message to dump.
     */
    static public void dump(KMsg msg) {

        // A null message prints nothing and raises no error.
        if (msg != null) {
            KTag t = msg.gotoFirst();

            // The loop stops as soon as getTag returns null.
            while ((t = msg.getTag()) != null) {
                System.out.println("Tag " + t.getTagID());
            }
        }
    }
}
