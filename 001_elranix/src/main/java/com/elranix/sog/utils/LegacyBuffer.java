package com.elranix.sog.utils;

import java.nio.ByteBuffer;

/**
 * Static wrappers for the clear, flip and position calls on a
 * {@code ByteBuffer}.
 */
public class LegacyBuffer {

	/**
	 * These return nothing, so callers never depend on what the ByteBuffer methods return.
	 */
	public static void clear(ByteBuffer bb) {
		bb.clear();
	}

	public static void flip(ByteBuffer bb) {
		bb.flip();
	}

	public static void position(ByteBuffer bb, int newPosition) {
		bb.position(newPosition);
	}
}
