/*
 * Wraps the first 8 bytes of the given material as a raw DES key; null or shorter input is
 * refused, longer input is cut to 8 bytes, and each getEncoded returns a fresh copy.
 */
package com.lordara.provider.crypto.cipher;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

/**
 * A DES key: the first 8 bytes of the key material.
 */
public class DESKey implements SecretKey {

	private byte[] key = new byte[8];

	public DESKey(byte[] key) throws InvalidKeyException {
		if (key == null || key.length < 8)
			throw new InvalidKeyException("A DES key needs 8 bytes");
		System.arraycopy(key, 0, this.key, 0, 8);
	}

	public String getAlgorithm() {
		return "DES";
	}

	public String getFormat() {
		return "RAW";
	}

	public byte[] getEncoded() {
		return key.clone();
	}
}
