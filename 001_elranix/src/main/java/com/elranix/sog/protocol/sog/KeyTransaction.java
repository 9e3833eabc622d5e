/*
 * Empty class with no fields or methods, so instances carry no data.
 */
package com.elranix.sog.protocol.sog;

public class KeyTransaction {
}
