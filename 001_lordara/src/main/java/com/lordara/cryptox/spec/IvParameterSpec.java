/*
 * As a subclass, it is accepted wherever the javax IvParameterSpec is.
 */
package com.lordara.cryptox.spec;

/**
 * An initialization vector.
 */
public class IvParameterSpec extends javax.crypto.spec.IvParameterSpec {

	public IvParameterSpec(byte[] iv) {
		super(iv);
	}
}
