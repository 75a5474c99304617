/*
 * Maps the cryptox MacSpi calls one for one onto a javax.crypto.Mac for HmacSHA1, which the
 * installed providers supply at construction. _engineInit must come before any update or final
 * call, as the JDK Mac requires.
 */
package com.lordara.provider.crypto.mac;

import com.lordara.cryptox.MacSpi;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;

/**
 * HMAC-SHA1 as a cryptox Mac, computed by the JDK.
 */
public class HmacSHA1 extends MacSpi {

	private Mac mac;

	public HmacSHA1() throws NoSuchAlgorithmException {
		mac = Mac.getInstance("HmacSHA1");
	}

	protected int _engineGetMacLength() {
		return mac.getMacLength();
	}

	protected void _engineInit(Key key, AlgorithmParameterSpec params)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		mac.init(key, params);
	}

	protected void _engineUpdate(byte input) {
		mac.update(input);
	}

	protected void _engineUpdate(byte[] input, int offset, int len) {
		mac.update(input, offset, len);
	}

	/**
	 * The JDK Mac resets after doFinal, so the same key can then authenticate the next message
	 * without another init.
	 */
	protected byte[] _engineDoFinal() {
		return mac.doFinal();
	}

	protected void _engineReset() {
		mac.reset();
	}
}
