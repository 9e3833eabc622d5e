/*
 * Contract for handlers that are given a java.nio Buffer to process.
 */
package com.elranix.sog.framer;

import java.nio.Buffer;

public interface IFrameHandler {


	public void handleData(Buffer buffer);
}
