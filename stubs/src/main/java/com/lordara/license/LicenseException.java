/*
 * Stand-in for the licence verifier of the OCSP client, which cannot be had here.
 */
package com.lordara.license;

/**
 * A licence that does not verify.
 */
public class LicenseException extends Exception {

	public LicenseException(String msg) {
		super(msg);
	}
}
