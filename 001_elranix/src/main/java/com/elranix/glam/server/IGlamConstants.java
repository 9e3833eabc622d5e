/*
 * Integer lock-type codes: static 0, semi 1, mobile 2.
 */
package com.elranix.glam.server;

public interface IGlamConstants {
	public static final int LOCK_TYPE_STATIC = 0;
	public static final int LOCK_TYPE_MOBILE = 2;
	public static final int LOCK_TYPE_SEMI   = 1;
}
