package com.lordara.cryptox.spec;

/**
 * A password for password-based encryption.
 */
public class PBEKeySpec extends javax.crypto.spec.PBEKeySpec {

	public PBEKeySpec(char[] password) {
		// The javax constructor keeps a copy of the password; clearPassword wipes that copy.
		super(password);
	}
}
