/*
 * engineInit derives a SEED key and IV from a password key and a PBEParameterSpec, then builds a
 * SEED/CBC/PKCS5Padding cipher from the Lordara provider. Every update and doFinal call is
 * forwarded to that cipher. engineInit must therefore run before any method that reads the seed
 * field, which stays null until then. Only CBC and PKCS5Padding get past the mode and padding
 * setters.
 */
package com.lordara.provider.crypto.cipher;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The KISA password-based cipher seedCBCWithSHA1, OID 1.2.410.200004.1.15:
 * DK = PBKDF1-SHA1(password, salt, count), the SEED key is DK[0..15] and the IV is
 * SHA1(DK[16..19])[0..15]; then SEED/CBC/PKCS5Padding. The key holds the password bytes and the
 * parameters are a PBEParameterSpec.
 */
public class PBEWithSHA1AndSEED extends CipherSpi {

	private Cipher seed;

	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if (!mode.equalsIgnoreCase("CBC"))
			throw new NoSuchAlgorithmException("Only CBC mode");
	}

	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		if (!padding.equalsIgnoreCase("PKCS5Padding"))
			throw new NoSuchPaddingException("Only PKCS5Padding");
	}

	/**
	 * SEED works on 16-byte blocks, the same size as the derived IV.
	 */
	protected int engineGetBlockSize() {
		return 16;
	}

	protected int engineGetOutputSize(int inputLen) {
		return seed.getOutputSize(inputLen);
	}

	protected byte[] engineGetIV() {
		return seed.getIV();
	}

	protected AlgorithmParameters engineGetParameters() {
		return null;
	}

	/**
	 * Without a salt and an iteration count no key can be derived, so this form of init always
	 * fails.
	 */
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		throw new InvalidKeyException("The salt and iteration count are needed");
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (!(params instanceof PBEParameterSpec))
			throw new InvalidAlgorithmParameterException("A PBEParameterSpec is needed");
		PBEParameterSpec pbe = (PBEParameterSpec) params;
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA1");
			sha1.update(key.getEncoded());
			byte[] dk = sha1.digest(pbe.getSalt());
			// Round one, SHA1(password || salt), is done above; digest() resets the MessageDigest,
			// so each further round hashes only the previous output. With count 3, DK =
			// SHA1(SHA1(SHA1(password || salt))), and a count of 0 or 1 gives one hash.
			for (int i = 1; i < pbe.getIterationCount(); i++)
				dk = sha1.digest(dk);
			byte[] iv = new byte[16];
			// The last digest() call reset the MessageDigest, so this hashes only DK[16..19]; the
			// first 16 of its 20 bytes become the IV.
			sha1.update(dk, 16, 4);
			System.arraycopy(sha1.digest(), 0, iv, 0, 16);
			seed = Cipher.getInstance("SEED/CBC/PKCS5Padding", "Lordara");
			// The key is DK[0..15]; the last four bytes of DK feed only the IV.
			seed.init(opmode, new SecretKeySpec(dk, 0, 16, "SEED"), new IvParameterSpec(iv));
		} catch (InvalidKeyException e) {
			throw e;
		} catch (GeneralSecurityException e) {
			throw new InvalidAlgorithmParameterException(e);
		}
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		try {
			// AlgorithmParameters that cannot yield a PBEParameterSpec are reported as
			// InvalidAlgorithmParameterException.
			engineInit(opmode, key, params.getParameterSpec(PBEParameterSpec.class), random);
		} catch (InvalidParameterSpecException e) {
			throw new InvalidAlgorithmParameterException(e);
		}
	}

	protected byte[] engineUpdate(byte[] input, int offset, int len) {
		return seed.update(input, offset, len);
	}

	protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outOffset)
			throws ShortBufferException {
		return seed.update(input, offset, len, output, outOffset);
	}

	protected byte[] engineDoFinal(byte[] input, int offset, int len)
			throws IllegalBlockSizeException, BadPaddingException {
		return seed.doFinal(input, offset, len);
	}

	protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outOffset)
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		return seed.doFinal(input, offset, len, output, outOffset);
	}
}
