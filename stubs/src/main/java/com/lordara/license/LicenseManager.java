/*
 * Stand-in for the licence verifier of the OCSP client, which cannot be had here. It refuses
 * every licence file for every product code: no licence key exists for it, and nothing passes.
 */
package com.lordara.license;

/**
 * The verifier of a licence file for a product code.
 */
public class LicenseManager {

	private String licensePath;
	private String productCode;

	private LicenseManager(String licensePath, String productCode) {
		this.licensePath = licensePath;
		this.productCode = productCode;
	}

	public static LicenseManager getVerifier(String licensePath, String productCode) {
		return new LicenseManager(licensePath, productCode);
	}

	/**
	 * Refuses the licence.
	 */
	public void doVerify() throws LicenseException {
		throw new LicenseException("The licence file " + licensePath + " is not accepted for " + productCode);
	}
}
