/*
 * Compares the library's X.509 classes with what Bouncy Castle writes and what the JDK reads: the
 * certificate fields and extensions, Name and GeneralName encodings, algorithm and OID names, and
 * a CRL. makeCertificate builds one certificate for the other key, signed with the CA key, and
 * keeps the DER and the signer in static fields. The CRL test and otherCert reuse them, so every
 * object here is signed by the CA key.
 */
package com.lordara.x509;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.GeneralName;
import com.lordara.asn1.useful.Name;
import com.lordara.asn1.useful.PublicKeyInfo;
import com.lordara.provider.pkix.LordaraPKIXProvider;
import com.lordara.x509.extensions.SubjectAltName;
import com.lordara.x509.extensions.SubjectKeyIdentifier;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The X.509 classes and the names of the ASN.1 types, against what Bouncy Castle writes and the
 * JDK reads.
 */
public class X509Test {

	/**
	 * The CA pair signs everything; the other pair is the certified subject key and the wrong key
	 * for verify.
	 */
	private static KeyPair ca;
	private static KeyPair other;
	private static byte[] certDer;
	/**
	 * Reusing the signer means the certificate, the CRL and otherCert all carry signatures that
	 * the CA public key verifies.
	 */
	private static ContentSigner signer;

	@BeforeClass
	public static void makeCertificate() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		ca = gen.generateKeyPair();
		other = gen.generateKeyPair();
		signer = new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate());
		// Validity runs from 1700000000000 to 1900000000000 epoch milliseconds, and the serial is
		// 12345, which the CRL test looks up.
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("C=KR,O=Test CA,OU=Unit,CN=CA"),
			BigInteger.valueOf(12345), new Date(1700000000000L), new Date(1900000000000L),
			new X500Name("C=KR,O=Users,OU=Unit,CN=User"), other.getPublic());
		b.addExtension(Extension.subjectKeyIdentifier, false,
			new JcaX509ExtensionUtils().createSubjectKeyIdentifier(other.getPublic()));
		// Key usage is the only critical extension, so the critical and non-critical OID sets
		// compared below differ.
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		// Tag 1 of GeneralName is rfc822Name, an e-mail address.
		b.addExtension(Extension.subjectAlternativeName, false,
			new GeneralNames(new org.bouncycastle.asn1.x509.GeneralName(1, "user@example.com")));
		certDer = b.build(signer).getEncoded();
	}

	@Test
	public void certificateReadsAsTheJdkReadsIt() throws Exception {
		X509CertImpl cert = new X509CertImpl(certDer);
		X509Certificate jdk = (X509Certificate) CertificateFactory.getInstance("X.509")
			.generateCertificate(new ByteArrayInputStream(certDer));

		// toString keeps the attributes in encoding order, C first, separated by ", ".
		assertEquals("C=KR, O=Users, OU=Unit, CN=User", cert.getSubjectDN().toString());
		assertEquals("C=KR, O=Test CA, OU=Unit, CN=CA", cert.getIssuerDN().toString());
		// The bytes of the decoded Name must be the DER name the JDK parsed.
		assertEquals(jdk.getSubjectX500Principal(), new X500Principal(((Name) cert.getSubjectDN()).getEncoded()));
		assertEquals(jdk.getSerialNumber(), cert.getSerialNumber());
		assertEquals(jdk.getNotBefore(), cert.getNotBefore());
		assertEquals(jdk.getNotAfter(), cert.getNotAfter());
		assertEquals(jdk.getPublicKey(), cert.getPublicKey());
		assertEquals(jdk.getVersion(), cert.getVersion());
		assertEquals("SHA256withRSA", cert.getSigAlgName());
		assertEquals(jdk.getSigAlgOID(), cert.getSigAlgOID());
		assertArrayEquals(jdk.getExtensionValue("2.5.29.14"), cert.getExtensionValue("2.5.29.14"));
		assertArrayEquals(jdk.getKeyUsage(), cert.getKeyUsage());
		assertEquals(jdk.getCriticalExtensionOIDs(), cert.getCriticalExtensionOIDs());
		assertEquals(jdk.getNonCriticalExtensionOIDs(), cert.getNonCriticalExtensionOIDs());
		assertArrayEquals(jdk.getTBSCertificate(), cert.getTBSCertificate());
		assertArrayEquals(certDer, cert.getEncoded());
		// The builder must choose the SubjectAltName class for OID 2.5.29.17.
		assertTrue(new X509ExtensionBuilder().build(cert.getExtensions().getExtension("2.5.29.17")) instanceof SubjectAltName);
		PublicKeyInfo key = new PublicKeyInfo();
		key.setPublicKey(other.getPublic());
		// Bouncy Castle's subject key identifier is the SHA-1 of the public key bits, so
		// getPublicKeyAsIdentifier must compute the same bytes that the extension holds.
		assertArrayEquals(key.getPublicKeyAsIdentifier(), new SubjectKeyIdentifier(cert.getExtensionValue("2.5.29.14")).getKID());

		cert.verify(ca.getPublic());
		try {
			// The certificate was signed with the CA key, so verifying it under the subject's own
			// key must throw SignatureException.
			cert.verify(other.getPublic());
			fail("verified under another key");
		} catch (SignatureException expected) {
		}
	}

	@Test
	public void nameStringFormRoundTrips() throws Exception {
		Name name = new Name("C=KR, O=Org, OU=Unit, CN=Name");
		assertEquals("C=KR, O=Org, OU=Unit, CN=Name", name.toString());
		// RFC 1779 output from X500Principal lists the attributes in reverse, CN first.
		assertEquals("CN=Name, OU=Unit, O=Org, C=KR", new X500Principal(name.getEncoded()).getName(X500Principal.RFC1779));

		Name utf8 = new Name();
		// The same name as Bouncy Castle encodes it must decode to the string form of the Name
		// built from a String.
		utf8.decode(new DERDecoder(new X500Name("C=KR,O=Org,OU=Unit,CN=Name").getEncoded()));
		assertEquals(name.toString(), utf8.toString());
		// getName output fed back to the constructor must round-trip to the same string.
		assertEquals(name.toString(), new Name(utf8.getName()).toString());
	}

	@Test
	public void generalNamesMatchBouncyCastle() throws Exception {
		byte[] rfc822 = new org.bouncycastle.asn1.x509.GeneralName(1, "user@example.com").getEncoded();
		byte[] dn = new org.bouncycastle.asn1.x509.GeneralName(new X500Name("C=KR,O=Org,CN=Name")).getEncoded();

		// One GeneralName is reused; each decode replaces its content, switching it between a
		// directory name and an rfc822Name.
		GeneralName name = new GeneralName();
		name.set(1, "user@example.com");
		assertArrayEquals(rfc822, name.getEncoded());
		name.decode(new DERDecoder(dn));
		assertEquals("C=KR, O=Org, CN=Name", name.toString());
		assertArrayEquals(dn, name.getEncoded());
		name.decode(new DERDecoder(rfc822));
		assertEquals("user@example.com", name.toString());
	}

	@Test
	public void algorithmNamesAndOIDs() throws Exception {
		new LordaraPKIXProvider();
		assertEquals("1.2.840.113549.1.1.11", new AlgorithmID("SHA256withRSA").getAlg());
		assertEquals("1.2.410.200004.1.4", new AlgorithmID("SEEDcbc").getAlg());
		assertEquals("SHA1", new AlgorithmID("1.3.14.3.2.26").getAlgName());
		assertEquals("PasswordBasedMac", new AlgorithmID("1.2.840.113533.7.66.13").getAlgName());
		assertEquals("DHBasedMac", new AlgorithmID("1.2.840.113533.7.66.30").getAlgName());
		assertEquals("caProtEncCert", new ASN1OID("1.3.6.1.5.5.7.4.1").getName());
		// An OID without a known name reports its dotted form as the name.
		assertEquals("1.2.410.200005.1.10.1", new ASN1OID("1.2.410.200005.1.10.1").getName());
		// The encoding includes the NULL parameter Bouncy Castle writes, while getParameter still
		// reports null.
		assertArrayEquals(new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE)
			.getEncoded(), AlgorithmID.SHA256WithRSA.getEncoded());
		assertNull(AlgorithmID.SHA256WithRSA.getParameter());
	}

	@Test
	public void crlWithOneRevokedEntry() throws Exception {
		X509CertImpl cert = new X509CertImpl(certDer);
		X509v2CRLBuilder b = new X509v2CRLBuilder(new X500Name("C=KR,O=Test CA,OU=Unit,CN=CA"), new Date(1700000000000L));
		b.setNextUpdate(new Date(1800000000000L));
		// The revocation entry uses certDer's serial, 12345, with revocation time 1750000000000 ms
		// between thisUpdate and nextUpdate.
		b.addCRLEntry(cert.getSerialNumber(), new Date(1750000000000L), CRLReason.keyCompromise);
		byte[] der = b.build(signer).getEncoded();

		X509CRLImpl crl = new X509CRLImpl(der);
		assertTrue(crl.isRevoked(cert));
		assertEquals(new Date(1750000000000L), crl.getRevokedCertificate(BigInteger.valueOf(12345)).getRevocationDate());
		// otherCert has serial 1, which has no entry, so it is not revoked.
		assertFalse(crl.isRevoked(new X509CertImpl(otherCert())));
		assertEquals(1, crl.getRevokedCertificates().size());
		assertEquals(new Date(1800000000000L), crl.getNextUpdate());
		assertEquals("C=KR, O=Test CA, OU=Unit, CN=CA", crl.getIssuerDN().toString());
		// getEncoded must return the parsed bytes unchanged, or the signature check next would not
		// hold.
		assertArrayEquals(der, crl.getEncoded());
		crl.verify(ca.getPublic());
	}

	/**
	 * A second certificate for the other key, signed by the CA signer, with serial 1 and issuer
	 * CN=CA; the CRL test uses only its serial.
	 */
	private static byte[] otherCert() throws Exception {
		return new JcaX509v3CertificateBuilder(new X500Name("CN=CA"), BigInteger.ONE, new Date(), new Date(),
			new X500Name("CN=Other"), other.getPublic()).build(signer).getEncoded();
	}
}
