package com.lordara.asn1;

/**
 * Thrown when an ASN.1 value cannot be encoded or decoded.
 */
public class ASN1Exception extends IllegalEncodingException {

	public ASN1Exception(String msg) {
		super(msg);
	}

	/**
	 * Wraps the failure of a library call, such as a charset or date.
	 */
	public ASN1Exception(Throwable cause) {
		super(cause);
	}
}
