package com.lordara.asn1;

/**
 * Thrown for data that is not a valid encoding of what is read.
 */
public class IllegalEncodingException extends Exception {

	public IllegalEncodingException() {
		super();
	}

	public IllegalEncodingException(String msg) {
		super(msg);
	}

	/**
	 * Keeps the library failure that made the data unreadable as the cause.
	 */
	public IllegalEncodingException(Throwable cause) {
		super(cause);
	}
}
