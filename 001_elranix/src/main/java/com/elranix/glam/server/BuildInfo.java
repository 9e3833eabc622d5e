/*
 * Build version and date strings; the version appears in the startup banner.
 */
package com.elranix.glam.server;

class BuildInfo {
	public static String BUILD_VERSION = "1.4.4";
	public static String BUILD_DATE    = "Wed, 20-June 2024 11:33:13";
}
