package com.lordara.provider.crypto;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * The random generator of FIPS 186-2 Appendix 3.1 with b = 160 and the SHA-1 based G function
 * of Appendix 3.3: each block is w = G(t, XKEY + XSEED mod 2^160), then
 * XKEY = 1 + XKEY + w mod 2^160. A seed set before the first output is XKEY; a later seed is
 * the XSEED of the next block. Without a seed, XKEY comes from the system's seed generator.
 */
public class FIPS186Random extends SecureRandomSpi {

	/**
	 * Every XKEY, XSEED sum and XVAL is reduced mod 2^160, so each fits in 20 bytes.
	 */
	private static final BigInteger MOD = BigInteger.ONE.shiftLeft(160);
	/**
	 * t of Appendix 3.3: the SHA-1 initial values H0 to H4.
	 */
	private static final int[] T = { 0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0 };

	private BigInteger xkey;
	private BigInteger xseed = BigInteger.ZERO;
	private byte[] block = new byte[20];
	/**
	 * Starts out exhausted, so the first engineNextBytes call computes a block.
	 */
	private int used = block.length;

	protected void engineSetSeed(byte[] seed) {
		// Only the first seed becomes XKEY. Later seeds add up in XSEED, which nextBlock reduces
		// mod 2^160.
		if (xkey == null)
			xkey = new BigInteger(1, seed).mod(MOD);
		else
			xseed = xseed.add(new BigInteger(1, seed));
	}

	protected void engineNextBytes(byte[] bytes) {
		for (int i = 0; i < bytes.length; i++) {
			if (used == block.length)
				nextBlock();
			// Bytes left over from a block carry into the next call before a new block is
			// computed.
			bytes[i] = block[used++];
		}
	}

	protected byte[] engineGenerateSeed(int numBytes) {
		return SecureRandom.getSeed(numBytes);
	}

	private void nextBlock() {
		// With no seed given, 20 bytes from the system seed generator become XKEY.
		if (xkey == null)
			engineSetSeed(SecureRandom.getSeed(20));
		// XVAL as 20 bytes: 2^160 + XVAL has 21, the first being 1.
		byte[] xval = xkey.add(xseed).mod(MOD).add(MOD).toByteArray();
		byte[] c = new byte[64];
		// c is XVAL followed by 44 zero bytes, with no SHA-1 length padding. For example, XKEY =
		// 2^160 - 1 and XSEED = 1 give XVAL = 0, so xval is 0x01 followed by 20 zeros, and c is
		// all zeros.
		System.arraycopy(xval, 1, c, 0, 20);
		// A given XSEED feeds one block only; seeds set afterwards start again from zero.
		xseed = BigInteger.ZERO;
		block = g(c);
		used = 0;
		// XKEY = (1 + XKEY + w) mod 2^160, with w read as an unsigned big-endian integer.
		xkey = xkey.add(BigInteger.ONE).add(new BigInteger(1, block)).mod(MOD);
	}

	/**
	 * G(t, c): the SHA-1 compression function on the 512-bit block c, from the state t.
	 */
	private static byte[] g(byte[] c) {
		int[] w = new int[80];
		for (int i = 0; i < 16; i++)
			w[i] = ((c[4 * i] & 0xFF) << 24) | ((c[4 * i + 1] & 0xFF) << 16) | ((c[4 * i + 2] & 0xFF) << 8) | (c[4 * i + 3] & 0xFF);
		for (int i = 16; i < 80; i++)
			w[i] = Integer.rotateLeft(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
		int a = T[0], b = T[1], cc = T[2], d = T[3], e = T[4];
		for (int i = 0; i < 80; i++) {
			int f, k;
			if (i < 20) {
				f = (b & cc) | (~b & d);
				k = 0x5A827999;
			} else if (i < 40) {
				f = b ^ cc ^ d;
				k = 0x6ED9EBA1;
			} else if (i < 60) {
				f = (b & cc) | (b & d) | (cc & d);
				k = 0x8F1BBCDC;
			} else {
				f = b ^ cc ^ d;
				k = 0xCA62C1D6;
			}
			int temp = Integer.rotateLeft(a, 5) + f + e + k + w[i];
			e = d;
			d = cc;
			cc = Integer.rotateLeft(b, 30);
			b = a;
			a = temp;
		}
		// The feed-forward adds t to the final state word by word, mod 2^32 through int overflow.
		int[] h = { T[0] + a, T[1] + b, T[2] + cc, T[3] + d, T[4] + e };
		byte[] out = new byte[20];
		for (int i = 0; i < 5; i++) {
			// Each word is written big-endian.
			out[4 * i] = (byte) (h[i] >>> 24);
			out[4 * i + 1] = (byte) (h[i] >>> 16);
			out[4 * i + 2] = (byte) (h[i] >>> 8);
			out[4 * i + 3] = (byte) h[i];
		}
		return out;
	}
}
