package com.lordara.cryptox;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

/**
 * A cipher of any installed provider.
 */
public class Cipher {

	private javax.crypto.Cipher cipher;

	private Cipher(javax.crypto.Cipher cipher) {
		this.cipher = cipher;
	}

	/**
	 * Returns a cipher for the transformation, such as "DES/CBC/PKCS5Padding", from the first
	 * installed provider that has one.
	 */
	public static Cipher getInstance(String transformation) throws GeneralSecurityException {
		// Provider preference order decides which one answers; an unknown transformation throws
		// NoSuchAlgorithmException.
		return new Cipher(javax.crypto.Cipher.getInstance(transformation));
	}

	public void init(int opmode, Key key, AlgorithmParameterSpec params) throws GeneralSecurityException {
		cipher.init(opmode, key, params);
	}

	/**
	 * init must run first; the javax cipher throws IllegalStateException otherwise.
	 */
	public byte[] doFinal(byte[] input) throws GeneralSecurityException {
		return cipher.doFinal(input);
	}
}
