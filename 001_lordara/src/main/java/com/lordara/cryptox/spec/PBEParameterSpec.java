package com.lordara.cryptox.spec;

/**
 * The salt and iteration count of password-based encryption.
 */
public class PBEParameterSpec extends javax.crypto.spec.PBEParameterSpec {

	public PBEParameterSpec(byte[] salt, int iterationCount) {
		// The javax constructor copies salt, so later changes to the array do not apply.
		super(salt, iterationCount);
	}
}
