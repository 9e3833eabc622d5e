/*
 * Checks CrcUtils.getCrc8 byte by byte against a standard check string and a single 0xFF byte.
 */
package com.elranix.sog.protocol.sog;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CrcUtilsTest {

    @Test
    public void crc8IsThePlainPolynomialOverUnsignedBytes() {
        short crc = 0;
        for (byte b : "123456789".getBytes()) crc = CrcUtils.getCrc8(b, crc);
        assertEquals(0xF4, crc); // CRC-8 check value for polynomial 0x07
        // Byte -1 must count as 0xFF.
        assertEquals(0xF3, CrcUtils.getCrc8((byte) -1, (short) 0));
    }
}
