package com.lordara.core.ocsp;

/**
 * A failure of an OCSP exchange, with an error code such as "OCSP_0005".
 */
public class OCSPException extends Exception {

	private String errorCode;

	/**
	 * The error code stays null.
	 */
	public OCSPException(String msg) {
		super(msg);
	}

	public OCSPException(String code, String msg) {
		super(msg);
		errorCode = code;
	}

	/**
	 * Returns the error code, or null when none was given.
	 */
	public String getErrorCode() {
		return errorCode;
	}
}
