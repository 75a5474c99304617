/*
 * Supplies the tests with RSA key pairs and signed v3 certificates, and registers the providers
 * the client uses. Certificates are built and signed with Bouncy Castle, then parsed back through
 * X509CertImpl, so each test works with the parsed form and its original DER.
 */
package com.lordara;

import com.lordara.pki.pkcs12.LordaraPKCS12Provider;
import com.lordara.provider.crypto.LordaraProvider;
import com.lordara.provider.pkix.LordaraPKIXProvider;
import com.lordara.x509.X509CertImpl;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Keys and certificates for the tests, and the providers the client registers.
 */
public final class Fixtures {

	private Fixtures() {
	}

	public static void providers() {
		LordaraProvider.addAsProvider();
		// Looked up by name so that a second call does not register the PKCS12 and PKIX providers
		// again.
		if (Security.getProvider("LordaraPKCS12") == null)
			Security.addProvider(new LordaraPKCS12Provider());
		if (Security.getProvider("LordaraPKIX") == null)
			LordaraPKIXProvider.addAsProvider();
	}

	public static KeyPair keyPair() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		// 1024-bit keys keep key generation fast in the tests.
		gen.initialize(1024);
		return gen.generateKeyPair();
	}

	/**
	 * A certificate for subject, with a SubjectKeyIdentifier and key usage for signing and
	 * key encipherment, signed SHA256withRSA by issuerKey.
	 */
	public static X509CertImpl certificate(String subject, KeyPair subjectKeys, String issuer, PrivateKey issuerKey,
			long serial) throws Exception {
		// Valid from one minute ago until 86400000 ms, one day, from now, so checkValidity passes
		// when the test runs.
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial),
			new Date(System.currentTimeMillis() - 60000L), new Date(System.currentTimeMillis() + 86400000L),
			new X500Name(subject), subjectKeys.getPublic());
		b.addExtension(Extension.subjectKeyIdentifier, false,
			new JcaX509ExtensionUtils().createSubjectKeyIdentifier(subjectKeys.getPublic()));
		b.addExtension(Extension.keyUsage, false, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
		// Passing the same pair as subject and issuer key gives a self-signed certificate; the key
		// usage bits set are digitalSignature and keyEncipherment.
		return new X509CertImpl(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)).getEncoded());
	}
}
