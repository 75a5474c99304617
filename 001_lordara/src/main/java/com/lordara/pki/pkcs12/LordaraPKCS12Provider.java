package com.lordara.pki.pkcs12;

import java.security.Provider;

/**
 * The provider of the "PKCS12" KeyStore that gives X509CertImpl certificates and keys with their
 * PKCS#8 attributes.
 */
public final class LordaraPKCS12Provider extends Provider {

	public LordaraPKCS12Provider() {
		super("LordaraPKCS12", "1.0", "Lordara PKCS#12 key store provider");
		// Maps the type to the class by name, so renaming or moving PKCS12KeyStore needs this
		// string changed too.
		put("KeyStore.PKCS12", "com.lordara.pki.pkcs12.PKCS12KeyStore");
	}
}
