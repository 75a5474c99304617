/*
 * Declares the engine methods that a cryptox Mac forwards to. A provider class must extend this
 * type, not javax.crypto.MacSpi, for Mac.getInstance to accept it.
 */
package com.lordara.cryptox;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

/**
 * The service provider interface of a cryptox Mac.
 */
public abstract class MacSpi {

	protected abstract int _engineGetMacLength();

	protected abstract void _engineInit(Key key, AlgorithmParameterSpec params)
			throws InvalidKeyException, InvalidAlgorithmParameterException;

	protected abstract void _engineUpdate(byte input);

	protected abstract void _engineUpdate(byte[] input, int offset, int len);

	protected abstract byte[] _engineDoFinal();

	protected abstract void _engineReset();
}
