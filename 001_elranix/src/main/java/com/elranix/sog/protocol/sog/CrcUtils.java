package com.elranix.sog.protocol.sog;

/**
 * CRC-8 over the bytes of a KMsg frame (polynomial x^8 + x^2 + x + 1, 0x07), one byte at a time
 * so callers can chain it while they copy.
 */
public class CrcUtils {
	private static final int POLY = 0x07;

	public static short getCrc8(byte b, short crc) {
		int c = (crc ^ b) & 0xFF;
		for (int i = 0; i < 8; i++) {
			c = ((c & 0x80) != 0) ? ((c << 1) ^ POLY) & 0xFF : (c << 1) & 0xFF;
		}
		return (short) c;
	}
}
