/*
 * Checked exception raised when received bytes cannot form a known packet type of the required
 * length.
 */
package com.elranix.sog.protocol.glam;

public class PduException extends Exception {

    public PduException(String msg) {
        super(msg);
    }
}
