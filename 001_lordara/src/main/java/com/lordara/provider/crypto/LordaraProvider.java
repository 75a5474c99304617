package com.lordara.provider.crypto;

import java.security.Provider;
import java.security.Security;
import java.util.Arrays;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The Lordara crypto provider. It provides the X.509 CertificateFactory of the com.lordara.x509
 * classes, the FIPS 186-2 Appendix 3.1 random generator, the KISA SEED-CBC with SHA-1
 * password-based cipher and the HMAC-SHA1 of cryptox; the primitives are Bouncy Castle's.
 */
public final class LordaraProvider extends Provider {

	public static final String NAME = "Lordara";

	/**
	 * The Bouncy Castle services handed on: type, name and the aliases used here.
	 */
	private static final String[][] HANDED_ON = {
		{ "Signature", "SHA1withRSA" },
		{ "Signature", "SHA256withRSA" },
		{ "Signature", "SHA384withRSA" },
		{ "Signature", "SHA512withRSA" },
		{ "MessageDigest", "SHA1", "SHA-1" },
		{ "Cipher", "RSA" },
		{ "Cipher", "SEED" },
		{ "SecretKeyFactory", "SEED", "SEED/CBC" },
		{ "AlgorithmParameters", "SEED" },
	};

	public LordaraProvider() {
		super(NAME, "1.0", "Lordara crypto provider");

		put("CertificateFactory.X.509", "com.lordara.provider.crypto.X509CertificateFactory");
		put("SecureRandom.FIPS186-2Appendix3", "com.lordara.provider.crypto.FIPS186Random");
		put("Cipher.PBEWithSHA1AndSEED", "com.lordara.provider.crypto.cipher.PBEWithSHA1AndSEED");
		// Lets the cipher be requested by the seedCBCWithSHA1 OID.
		put("Alg.Alias.Cipher.1.2.410.200004.1.15", "PBEWithSHA1AndSEED");
		put("Mac.HmacSHA1", "com.lordara.provider.crypto.mac.HmacSHA1");
		// Lets the MAC be requested by its OID.
		put("Alg.Alias.Mac.1.3.6.1.5.5.8.1.2", "HmacSHA1");

		// The classes handed on are Bouncy Castle's, registered under this provider. Calls that
		// name the "Lordara" provider, such as the SEED and RSA ciphers, therefore find them here.
		Provider bc = new BouncyCastleProvider();
		for (int i = 0; i < HANDED_ON.length; i++) {
			String[] s = HANDED_ON[i];
			// Every HANDED_ON entry must exist in Bouncy Castle, since getService gives null for a
			// missing one. Entries past the second are aliases; subList(2, 2) is empty.
			putService(new Service(this, s[0], s[1], bc.getService(s[0], s[1]).getClassName(),
				Arrays.asList(s).subList(2, s.length), null));
		}
	}

	/**
	 * Installs the provider unless it is installed already.
	 */
	public static void addAsProvider() {
		// The check is by name, so repeated calls install the provider once.
		if (Security.getProvider(NAME) == null)
			Security.addProvider(new LordaraProvider());
	}
}
