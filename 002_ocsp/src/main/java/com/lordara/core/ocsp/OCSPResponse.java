package com.lordara.core.ocsp;

/**
 * An OCSP response as the responder sent it.
 */
public class OCSPResponse {

	/**
	 * setEncoded keeps the caller's array itself, not a copy.
	 */
	private byte[] encoded;

	public OCSPResponse() {
	}

	public void setEncoded(byte[] der) {
		encoded = der;
	}

	/**
	 * Returns the DER of the last response received, or null.
	 */
	public byte[] getEncoded() {
		return encoded;
	}
}
