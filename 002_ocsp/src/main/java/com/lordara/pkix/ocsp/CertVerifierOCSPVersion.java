package com.lordara.pkix.ocsp;

/**
 * The version of the OCSP client and its licence product codes.
 */
public final class CertVerifierOCSPVersion {

	private static final String VERSION = "1.0";

	private CertVerifierOCSPVersion() {
	}

	public static void printVersion() {
		// Writes to standard output, not to the logger.
		System.out.println("OCSP client " + VERSION);
	}

	/**
	 * The product code of the licences of earlier versions.
	 */
	public static String getProductCode() {
		// A fixed string; licences are matched against it as it stands.
		return "CertVerifierOCSP";
	}

	/**
	 * The product code of the licences of this version.
	 */
	public static String getNewProductCode() {
		return "CertVerifierOCSP2";
	}
}
