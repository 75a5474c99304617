package com.lordara.pki.util;

import java.util.Base64;

/**
 * Base64 of RFC 2045.
 */
public final class Base64Util {

	private Base64Util() {
	}

	/**
	 * Decodes Base64 text; line breaks and other characters outside the alphabet are skipped.
	 */
	public static byte[] decode(byte[] b64) {
		return Base64.getMimeDecoder().decode(b64);
	}

	/**
	 * Encodes data as one line of Base64.
	 */
	public static byte[] encode(byte[] data) {
		return encode(data, false);
	}

	/**
	 * Encodes data as Base64.
	 * @param wrap true to break the text into lines of 64 characters, as PEM has them.
	 */
	public static byte[] encode(byte[] data, boolean wrap) {
		if (wrap)
			return Base64.getMimeEncoder(64, new byte[] { '\n' }).encode(data);
		return Base64.getEncoder().encode(data);
	}
}
