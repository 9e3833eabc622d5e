/*
 * Checked exception for this protocol package that carries a message string.
 */
package com.elranix.sog.protocol.sog;

public class SogException extends Exception {

	public SogException(String string) {
		super(string);
	}	
}
