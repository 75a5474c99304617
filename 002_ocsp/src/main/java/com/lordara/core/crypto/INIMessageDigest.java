package com.lordara.core.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests.
 */
public class INIMessageDigest {

	public INIMessageDigest() {
	}

	/**
	 * Returns the digest of data with the algorithm, such as "SHA1".
	 */
	public byte[] doDigest(byte[] data, String alg) throws NoSuchAlgorithmException {
		// A fresh MessageDigest per call, so the object holds no state between calls; an unknown
		// name throws NoSuchAlgorithmException.
		return MessageDigest.getInstance(alg).digest(data);
	}
}
