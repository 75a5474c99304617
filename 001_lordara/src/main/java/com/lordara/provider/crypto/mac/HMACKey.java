/*
 * Holds its own copy of non-empty raw HMAC key bytes, taken at construction and copied again on
 * each getEncoded, so neither the caller's array nor a returned one can change the key.
 */
package com.lordara.provider.crypto.mac;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

/**
 * A raw HMAC key.
 */
public class HMACKey implements SecretKey {

	private byte[] key;

	public HMACKey(byte[] key) throws InvalidKeyException {
		if (key == null || key.length == 0)
			throw new InvalidKeyException("Empty HMAC key");
		this.key = key.clone();
	}

	public String getAlgorithm() {
		return "HMAC";
	}

	public String getFormat() {
		return "RAW";
	}

	public byte[] getEncoded() {
		return key.clone();
	}
}
