/*
 * Declares an empty marshaller class with no fields or methods.
 */
package com.elranix.sog.protocol.sog.marshal;

public class TransactionMarshaller {
}
