package com.lordara.core.ocsp.extensions;

/**
 * The OCSP nonce extension, id-pkix-ocsp-nonce 1.3.6.1.5.5.7.48.1.2 (RFC 6960, 4.4.1), whose
 * extnValue holds an OCTET STRING with the nonce (RFC 8954).
 */
public class Nonce {

	public static final String OID = "1.3.6.1.5.5.7.48.1.2";

	private byte[] nonce;

	public Nonce() {
	}

	/**
	 * Reads the content of an extnValue: an OCTET STRING with the nonce, or the bare nonce.
	 */
	public Nonce(byte[] extValue) {
		// Only a short-form OCTET STRING whose length fills the rest of the array is unwrapped.
		// For example, 04 03 aa bb cc gives aa bb cc. Any other input is taken as the bare nonce.
		int len = (extValue.length > 1) ? extValue[1] & 0xFF : -1;
		if (extValue.length > 1 && extValue[0] == 0x04 && len < 0x80 && len == extValue.length - 2) {
			nonce = new byte[len];
			System.arraycopy(extValue, 2, nonce, 0, len);
		} else {
			nonce = extValue;
		}
	}

	public void setNonce(byte[] nonce) {
		this.nonce = nonce;
	}

	public byte[] getNonce() {
		return nonce;
	}
}
