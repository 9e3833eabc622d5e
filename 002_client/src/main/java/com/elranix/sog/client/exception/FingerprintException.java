package com.elranix.sog.client.exception;

/**
 * Checked exception for fingerprint lookups, kept apart from TransactionException so callers can
 * tell a print that matches nobody from other transaction failures.
 */
public class FingerprintException extends Exception {

	private static final String MSG_ERR_UNKNOWN = "Unknown";
	private static final String MSG_FINGERPRINT_MISMATCH = "Fingerprint mismatch";

	public enum eFingerprintError {
		UNKNOWN ( MSG_ERR_UNKNOWN ),
		FINGERPRINT_MISMATCH ( MSG_FINGERPRINT_MISMATCH );

		private final String message;

		private eFingerprintError(String msg){
			message = msg;
		}

		public String message(){
			return message;
		}
	}

	private eFingerprintError subtype;

	public FingerprintException(String message, eFingerprintError subType) {
		super(message);
		this.subtype = subType;
	}

	public eFingerprintError getSubtype() {
		return subtype;
	}
}
