package com.lordara.core.crypto;

import java.security.SecureRandom;

/**
 * Random bytes from a cryptographically strong generator.
 */
public class INISecureRandom {

	private SecureRandom random = new SecureRandom();

	public INISecureRandom() {
	}

	/**
	 * len 0 gives an empty array, and a negative len throws NegativeArraySizeException.
	 */
	public byte[] doSecureRandom(int len) {
		byte[] bytes = new byte[len];
		random.nextBytes(bytes);
		return bytes;
	}
}
