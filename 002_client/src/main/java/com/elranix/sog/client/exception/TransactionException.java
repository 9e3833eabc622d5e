/*
 * Carries a transaction failure as a checked exception tagged with an eTransactionError subtype,
 * so callers can branch on the subtype instead of parsing message text. The exception message is
 * either the subtype's default text or a message the caller supplies.
 */
package com.elranix.sog.client.exception;

public class TransactionException extends Exception{

	private static final String MSG_ERR_UNKNOWN = "Unknown";
	private static final String MSG_OUT_OF_RANGE = "Not close to a site";
	private static final String MSG_FINGERPRINT_MISMATCH = "Fingerprint mismatch";
	public static final String MSG_INVALID_FINGERPRINT = "Invalid fingerprint provided";
	public static final String MSG_VERIFICATION_NOT_MET = "Verification requirements not met";
	
	/**
	 * Each constant pairs a subtype with its default text; for example, new
	 * TransactionException(OUT_OF_RANGE).getMessage() returns "Not close to a site".
	 */
	public enum eTransactionError {
		UNKNOWN ( MSG_ERR_UNKNOWN ),
		OUT_OF_RANGE ( MSG_OUT_OF_RANGE ),
		FINGERPRINT_MISMATCH ( MSG_FINGERPRINT_MISMATCH),
		INVALID_FINGERPRINT_PROVIDED ( MSG_INVALID_FINGERPRINT),
		VERIFICATION_REQUIREMENT_NOT_MET ( MSG_VERIFICATION_NOT_MET);

		private final String message;
		
		private eTransactionError(String msg){
			message = msg;
		}
		
		public String message(){
			return message;
		}
	}

	private eTransactionError subtype;

	public TransactionException(eTransactionError error){
		super(error.message());
		this.subtype = error;
		
	}

	/**
	 * The given message replaces the subtype's default text, so getMessage() and
	 * getSubtype().message() can differ for exceptions built here.
	 */
	public TransactionException(String message, eTransactionError subType) {
		super(message);
		this.subtype = subType;
	}

	public eTransactionError getSubtype() {
		return subtype;
	}

	public void setSubtype(eTransactionError subtype) {
		this.subtype = subtype;
	}
}
