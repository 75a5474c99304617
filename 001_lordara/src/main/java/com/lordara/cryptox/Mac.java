/*
 * Wraps a cryptox MacSpi. getInstance looks up the named provider's "Mac" service for the
 * algorithm and instantiates it. It accepts the result only if it extends the cryptox MacSpi, so a
 * javax.crypto.MacSpi registered under that name is refused. The other methods forward straight to
 * the spi and keep no state of their own, so any call-order rule is the spi's.
 */
package com.lordara.cryptox;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

/**
 * A message authentication code whose implementation is a cryptox MacSpi, found by its "Mac."
 * entry in a provider.
 */
public class Mac {

	private MacSpi spi;

	private Mac(MacSpi spi) {
		this.spi = spi;
	}

	/**
	 * Returns the Mac that the named provider registers for algorithm.
	 * @throws NoSuchProviderException if no provider of that name is installed.
	 */
	public static Mac getInstance(String algorithm, String provider)
			throws NoSuchAlgorithmException, NoSuchProviderException {
		Provider p = Security.getProvider(provider);
		if (p == null)
			throw new NoSuchProviderException("No such provider: " + provider);
		Provider.Service service = p.getService("Mac", algorithm);
		if (service == null)
			throw new NoSuchAlgorithmException("No such Mac in " + provider + ": " + algorithm);
		// The null is the constructor parameter. A class that cannot be instantiated makes
		// newInstance throw NoSuchAlgorithmException here.
		Object impl = service.newInstance(null);
		if (!(impl instanceof MacSpi))
			throw new NoSuchAlgorithmException("Not a cryptox Mac: " + service.getClassName());
		return new Mac((MacSpi) impl);
	}

	public int getMacLength() {
		return spi._engineGetMacLength();
	}

	public void init(Key key) throws InvalidKeyException {
		try {
			// Null parameters are passed. A parameter error from the spi is rethrown as
			// InvalidKeyException, so this form declares only one exception.
			spi._engineInit(key, null);
		} catch (InvalidAlgorithmParameterException e) {
			throw new InvalidKeyException(e.getMessage());
		}
	}

	public void init(Key key, AlgorithmParameterSpec params) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		spi._engineInit(key, params);
	}

	public void update(byte input) {
		spi._engineUpdate(input);
	}

	public void update(byte[] input) {
		// A null array throws NullPointerException at input.length before the spi is reached.
		spi._engineUpdate(input, 0, input.length);
	}

	public void update(byte[] input, int offset, int len) {
		spi._engineUpdate(input, offset, len);
	}

	public byte[] doFinal() {
		return spi._engineDoFinal();
	}
}
