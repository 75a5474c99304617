/*
 * Checks the library's CMP classes against Bouncy Castle. bodiesReadAndWriteAsBouncyCastle builds
 * each message body with Bouncy Castle, using bcMessage and certReqMessages. It then decodes the
 * message with PKIMessage and expects byte-identical re-encoding and readable fields. The other
 * tests cover MAC and signature protection, edits made after decoding, decryption challenges,
 * UTF-8 text and pairs, and certificates from other factories. setUp fills the shared static keys,
 * certificates and nonce once; bcMessage reads nonce and certReqMessages reads userKeys and
 * caCert, so both depend on setUp having run.
 */
package com.lordara.pkix.cmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lordara.Fixtures;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.pkix.cmp.crmf.AttributeTypeAndValue;
import com.lordara.pkix.cmp.crmf.CertReqMsg;
import com.lordara.pkix.cmp.crmf.CertTemplate;
import com.lordara.pkix.cmp.crmf.control.PKIPublicationInfo;
import com.lordara.pkix.cmp.crmf.reginfo.UTF8Pairs;
import com.lordara.pkix.cmp.info.EncKeyPairTypes;
import com.lordara.pkix.cmp.info.SigningKeyPairTypes;
import com.lordara.pkix.cmp.util.UTF8Strings;
import com.lordara.x509.X509CertImpl;

import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cmp.CMPCertificate;
import org.bouncycastle.asn1.cmp.CMPObjectIdentifiers;
import org.bouncycastle.asn1.cmp.CertOrEncCert;
import org.bouncycastle.asn1.cmp.GenMsgContent;
import org.bouncycastle.asn1.cmp.GenRepContent;
import org.bouncycastle.asn1.cmp.PKIHeaderBuilder;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.crmf.CRMFObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.crmf.CertificateRequestMessageBuilder;
import org.bouncycastle.cert.crmf.Control;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PKIMessage bodies against Bouncy Castle, and the protection of a message.
 */
public class PKIMessageTest {

	private static KeyPair caKeys;
	private static KeyPair userKeys;
	/**
	 * Self-issued CA certificate; certReqMessages takes its issuer name for the oldCertID control.
	 */
	private static X509CertImpl caCert;
	/**
	 * Issued under the CA name and signed with the CA private key; it is the certificate every
	 * response body carries.
	 */
	private static X509CertImpl userCert;
	/**
	 * 128 bytes, all zero except the first, which setUp sets to 7; bcMessage writes it as both
	 * sender and recipient nonce, and each decoded header must return it.
	 */
	private static byte[] nonce = new byte[128];

	@BeforeClass
	public static void setUp() throws Exception {
		Fixtures.providers();
		caKeys = Fixtures.keyPair();
		userKeys = Fixtures.keyPair();
		caCert = Fixtures.certificate("C=KR,O=CA,OU=Test,CN=CA", caKeys, "C=KR,O=CA,OU=Test,CN=CA", caKeys.getPrivate(), 1);
		userCert = Fixtures.certificate("C=KR,O=Users,OU=Test,CN=User", userKeys, "C=KR,O=CA,OU=Test,CN=CA", caKeys.getPrivate(), 2);
		nonce[0] = 7;
	}

	/**
	 * Every body the clients send or receive, written by Bouncy Castle: the project's classes
	 * read it and write the same DER back.
	 */
	@Test
	public void bodiesReadAndWriteAsBouncyCastle() throws Exception {
		// Bouncy Castle's parse of userCert, so the Bouncy Castle bodies embed exactly the same
		// certificate bytes.
		Certificate bcCert = Certificate.getInstance(userCert.getEncoded());
		// A single granted response for request id 0 carrying the user certificate; ip and kup
		// share it.
		org.bouncycastle.asn1.cmp.CertRepMessage rep = new org.bouncycastle.asn1.cmp.CertRepMessage(null, new org.bouncycastle.asn1.cmp.CertResponse[] { new org.bouncycastle.asn1.cmp.CertResponse(new ASN1Integer(0),
			new org.bouncycastle.asn1.cmp.PKIStatusInfo(PKIStatus.granted), new org.bouncycastle.asn1.cmp.CertifiedKeyPair(new CertOrEncCert(new CMPCertificate(bcCert))), null) });
		// Indexed by body type constant, so each body sits at its own tag; slots left null are
		// skipped by the loop.
		ASN1Encodable[] bodies = new ASN1Encodable[24];
		bodies[PKIBody.ir] = certReqMessages(false);
		bodies[PKIBody.ip] = rep;
		// kur is built like ir but with the oldCertID control added.
		bodies[PKIBody.kur] = certReqMessages(true);
		bodies[PKIBody.kup] = rep;
		bodies[PKIBody.krr] = certReqMessages(false);
		// Built from a raw sequence: status, then explicitly tagged [0] with the new signing
		// certificate and [1] with a list of CA certificates; the loop reads back the certificate.
		bodies[PKIBody.krp] = org.bouncycastle.asn1.cmp.KeyRecRepContent.getInstance(new DERSequence(new ASN1Encodable[] { new org.bouncycastle.asn1.cmp.PKIStatusInfo(PKIStatus.granted),
			new DERTaggedObject(true, 0, new CMPCertificate(bcCert)), new DERTaggedObject(true, 1, new DERSequence(new CMPCertificate(bcCert))) }));
		bodies[PKIBody.genm] = new GenMsgContent(new org.bouncycastle.asn1.cmp.InfoTypeAndValue(CMPObjectIdentifiers.it_caProtEncCert));
		// Two entries, one under the caProtEncCert info type and one under a plain OID; the loop
		// later reads the second by that OID string.
		bodies[PKIBody.genp] = new GenRepContent(new org.bouncycastle.asn1.cmp.InfoTypeAndValue[] {
			new org.bouncycastle.asn1.cmp.InfoTypeAndValue(CMPObjectIdentifiers.it_caProtEncCert, bcCert),
			new org.bouncycastle.asn1.cmp.InfoTypeAndValue(new ASN1ObjectIdentifier("1.2.410.200005.1.10.1"), bcCert) });
		// Rejection with the badRequest failure bit, error code 1001 and one detail text, all
		// three checked in the loop.
		bodies[PKIBody.error] = new org.bouncycastle.asn1.cmp.ErrorMsgContent(new org.bouncycastle.asn1.cmp.PKIStatusInfo(PKIStatus.rejection,
			new org.bouncycastle.asn1.cmp.PKIFreeText("unknown reference number"), new org.bouncycastle.asn1.cmp.PKIFailureInfo(org.bouncycastle.asn1.cmp.PKIFailureInfo.badRequest)), new ASN1Integer(1001),
			new org.bouncycastle.asn1.cmp.PKIFreeText("REF0001"));
		// pkiconf carries an ASN.1 NULL as its body.
		bodies[PKIBody.pkiconf] = DERNull.INSTANCE;

		for (int type = 0; type < bodies.length; type++) {
			if (bodies[type] == null)
				continue;
			// Each message is written by Bouncy Castle, decoded by PKIMessage and encoded again;
			// any difference in tags, order or lengths fails with the body type named.
			byte[] der = bcMessage(type, bodies[type]);
			PKIMessage msg = new PKIMessage();
			msg.decode(new DERDecoder(der));
			assertEquals(type, msg.getContentType());
			assertArrayEquals("body " + type, der, msg.getEncoded());
			assertArrayEquals(nonce, msg.getHeader().getSenderNonce());
			// The expected value is the text written in bcMessage plus a newline, which is how
			// this toString renders the free text; the error status below ends the same way.
			assertEquals("key_size=2048$\n", msg.getHeader().getFreeText().toString());

			// Checks are chosen by the decoded class: responses, requests, key recovery and errors
			// by instanceof, and genp by body type with a cast to GeneralMessage.
			Object content = msg.getContentBody();
			if (content instanceof CertRepMessage) {
				assertEquals(userCert, ((CertRepMessage) content).responseAt(0).getIssuedCert());
			} else if (content instanceof com.lordara.pkix.cmp.crmf.CertReqMessages) {
				CertReqMsg req = ((com.lordara.pkix.cmp.crmf.CertReqMessages) content).elementAt(0);
				assertEquals(userKeys.getPublic(), req.getCertTemplate().getPublicKey());
				// The POP signature made in certReqMessages with the user private key must verify
				// with the user public key.
				assertTrue(req.getProofOfPossession().verifySignature(userKeys.getPublic()));
			} else if (content instanceof KeyRecRepContent) {
				assertEquals(userCert, ((KeyRecRepContent) content).getCertificate());
			} else if (content instanceof ErrorMsgContent) {
				assertEquals("unknown reference number\n", ((ErrorMsgContent) content).getStatus().getStatusString().toString());
				assertEquals(1001, ((ErrorMsgContent) content).getErrorCode());
				// Error details come back as an array of strings, one per free-text entry.
				assertArrayEquals(new String[] { "REF0001" }, ((ErrorMsgContent) content).getErrorDetail());
			} else if (type == PKIBody.genp) {
				// getInfoValue returns the encoded value of the entry with that OID, here the user
				// certificate's DER.
				assertArrayEquals(userCert.getEncoded(), ((GeneralMessage) content).getInfoValue("1.2.410.200005.1.10.1"));
			}
		}
	}

	/**
	 * mac() then verifyMac() with the RFC 4210 and the ETRI parameters, then sign() and verify().
	 */
	@Test
	public void protectionVerifiesOnlyWithItsKey() throws Exception {
		// One MAC parameter set uses PBMParameter defaults, the other those set by setETRIParam;
		// both go under the same algorithm OID.
		PBMParameter etri = new PBMParameter();
		etri.setETRIParam();
		AlgorithmID[] macs = { new AlgorithmID("1.2.840.113533.7.66.13", new PBMParameter().getEncoded()),
			new AlgorithmID("1.2.840.113533.7.66.13", etri.getEncoded()) };
		for (int i = 0; i < macs.length; i++) {
			// An empty genm body is enough here, as only the protection is checked.
			PKIMessage msg = new PKIMessage(bcMessage(PKIBody.genm, new GenMsgContent(new org.bouncycastle.asn1.cmp.InfoTypeAndValue[0])));
			msg.mac("AUTH0001".getBytes(), macs[i]);
			// Parsing the encoding again makes verifyMac work only from what was written, not from
			// state left on msg.
			PKIMessage received = new PKIMessage(msg.getEncoded());
			// The right shared secret must verify, and one differing in its last character must
			// not.
			assertTrue(received.verifyMac("AUTH0001".getBytes()));
			assertFalse(received.verifyMac("AUTH0002".getBytes()));
		}

		PKIMessage msg = new PKIMessage(bcMessage(PKIBody.genm, new GenMsgContent(new org.bouncycastle.asn1.cmp.InfoTypeAndValue[0])));
		// Signed with the user key, the message must verify with the user public key and fail with
		// the CA's.
		msg.sign(userKeys.getPrivate(), AlgorithmID.SHA256WithRSA);
		PKIMessage received = new PKIMessage(msg.getEncoded());
		assertTrue(received.verify(userKeys.getPublic()));
		assertFalse(received.verify(caKeys.getPublic()));
	}

	/**
	 * Changes made after decoding reach the encoding: an extra certificate, new extensions, a new
	 * attribute value, a cleared publication list and changed key pair types.
	 */
	@Test
	public void changesAfterDecodingAreEncoded() throws Exception {
		// Each object in this test is built from encoded bytes, changed, and then its new encoding
		// is read by Bouncy Castle to see the change.
		PKIMessage msg = new PKIMessage(bcMessage(PKIBody.pkiconf, DERNull.INSTANCE));
		msg.addExtraCertificate(userCert);
		// One extra certificate added after decoding must appear in extraCerts.
		assertEquals(1, org.bouncycastle.asn1.cmp.PKIMessage.getInstance(msg.getEncoded()).getExtraCerts().length);

		CertTemplate tmpl = new CertTemplate(new org.bouncycastle.asn1.crmf.CertTemplateBuilder().setSerialNumber(new ASN1Integer(5)).build().getEncoded());
		com.lordara.asn1.useful.Extensions exts = new com.lordara.asn1.useful.Extensions();
		// A critical extension whose value is the DER of an OCTET STRING wrapping an empty
		// SEQUENCE.
		exts.add(new com.lordara.asn1.useful.Extension("2.5.29.19", true, new org.bouncycastle.asn1.DEROctetString(new DERSequence()).getEncoded()));
		tmpl.setExtensions(exts);
		assertEquals(1, org.bouncycastle.asn1.crmf.CertTemplate.getInstance(tmpl.getEncoded()).getExtensions().getExtensionOIDs().length);

		AttributeTypeAndValue atv = new AttributeTypeAndValue(new ASN1OID("1.3.6.1.5.5.7.5.1.1"), "old");
		// Encoding once before setValue checks that a later change still reaches the next
		// getEncoded instead of the first result.
		atv.getEncoded();
		// The value changes from a string to an AlgorithmID, which Bouncy Castle must read as the
		// matching AlgorithmIdentifier.
		atv.setValue(AlgorithmID.SHA256);
		assertEquals(org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(AlgorithmID.SHA256.getEncoded()),
			org.bouncycastle.asn1.crmf.AttributeTypeAndValue.getInstance(atv.getEncoded()).getValue());

		PKIPublicationInfo info = new PKIPublicationInfo(new org.bouncycastle.asn1.crmf.PKIPublicationInfo(
			new org.bouncycastle.asn1.crmf.SinglePubInfo(new ASN1Integer(1), null)).getEncoded());
		// After clear the encoded PKIPublicationInfo holds no pubInfos, which Bouncy Castle
		// reports as null.
		info.clear();
		assertEquals(null, org.bouncycastle.asn1.crmf.PKIPublicationInfo.getInstance(info.getEncoded()).getPubInfos());

		// A SEQUENCE of the RSA and DH algorithm identifiers, read by both key pair type classes.
		byte[] rsaAndDh = new DERSequence(new ASN1Encodable[] { org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(AlgorithmID.rsaEncryption.getEncoded()),
			org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(AlgorithmID.dhPublicKey.getEncoded()) }).getEncoded();
		EncKeyPairTypes enc = new EncKeyPairTypes(rsaAndDh);
		assertTrue(enc.RSA() && enc.DH() && !enc.EC());
		// Turning RSA off leaves a SEQUENCE with only the DH identifier.
		enc.setRSA(false);
		assertArrayEquals(new DERSequence(org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(AlgorithmID.dhPublicKey.getEncoded())).getEncoded(),
			enc.getEncoded());
		SigningKeyPairTypes sig = new SigningKeyPairTypes(rsaAndDh);
		assertTrue(sig.RSA());
		// clear leaves an empty SEQUENCE.
		sig.clear();
		assertArrayEquals(new DERSequence().getEncoded(), sig.getEncoded());
	}

	/**
	 * A challenge made with SHA-256 names SHA-256 and carries its witness; the key's owner
	 * decrypts the number.
	 */
	@Test
	public void decryptedChallengeGivesTheNumber() throws Exception {
		// The sender GeneralName is given in the library's text form with a DN: prefix.
		POPODecKeyChallContent chall = new POPODecKeyChallContent(new java.security.SecureRandom(), new com.lordara.asn1.useful.GeneralName("DN:C=KR,CN=CA"));
		chall.setOwf("SHA-256");
		// addChallenge returns the random number it encrypts to the user public key.
		BigInteger number = chall.addChallenge(userKeys.getPublic());
		com.lordara.asn1.DEREncoder enc = new com.lordara.asn1.DEREncoder();
		chall.encode(enc);
		byte[] der = enc.toByteArray();
		org.bouncycastle.asn1.cmp.Challenge bc = org.bouncycastle.asn1.cmp.POPODecKeyChallContent.getInstance(der).toChallengeArray()[0];
		// The owf must name SHA-256 by its OID, matching setOwf("SHA-256").
		assertEquals("2.16.840.1.101.3.4.2.1", bc.getOwf().getAlgorithm().getId());
		// The witness must be the SHA-256 digest of number.toByteArray(), the big-endian
		// two's-complement bytes of the number.
		assertArrayEquals(java.security.MessageDigest.getInstance("SHA-256").digest(number.toByteArray()), bc.getWitness());

		POPODecKeyChallContent received = new POPODecKeyChallContent();
		received.decode(new DERDecoder(der));
		// decrypt(0, ...) opens the challenge at index 0 with the user private key, and getInt(0)
		// must give the number addChallenge returned.
		received.decrypt(0, userKeys.getPrivate());
		assertEquals(number, received.getInt(0));
	}

	/**
	 * Text in two languages keeps both segments and their tags, in valid UTF-8; pairs keep '?' and
	 * '%' in their values.
	 */
	@Test
	public void utf8TextKeepsTagsAndEscapes() throws Exception {
		// Two segments, English then French; each carries its language tag.
		UTF8Strings text = new UTF8Strings("busy", "en");
		text.append("occupe", "fr");
		byte[] bytes = text.getBytes();
		String tag = "\uDB40\uDC01";
		// Each segment starts with tag character U+E0001 and its language code in tag characters,
		// written in Java as surrogate pairs: "en" becomes U+E0065 U+E006E, "fr" U+E0066 U+E0072.
		assertEquals(tag + "\uDB40\uDC65\uDB40\uDC6Ebusy" + tag + "\uDB40\uDC66\uDB40\uDC72occupe", new String(bytes, "UTF-8"));
		// Parsing the bytes and writing them again must reproduce them exactly.
		assertArrayEquals(bytes, new UTF8Strings(bytes).getBytes());

		// The value holds a literal '%', a '?' and the text %3F, all of which must come back
		// unchanged.
		UTF8Pairs pairs = new UTF8Pairs("name", "50% off? yes %3F");
		UTF8Pairs received = new UTF8Pairs();
		received.decode(new DERDecoder(pairs.getEncoded()));
		assertEquals("50% off? yes %3F", received.get("name"));
		// Decoding empty pairs into the same instance must leave no name, so a new decode does not
		// keep earlier content.
		received.decode(new DERDecoder(new UTF8Pairs().getEncoded()));
		assertEquals(null, received.get("name"));
	}

	/**
	 * A certificate of the JDK's factory is returned as the library's own; a signature algorithm
	 * without a known digest gives no certHash.
	 */
	@Test
	public void certificatesOfOtherFactories() throws Exception {
		// The SUN provider returns a JDK X509Certificate, not X509CertImpl; setCertificate must
		// still give back a certificate equal to userCert.
		java.security.cert.X509Certificate jdk = (java.security.cert.X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509", "SUN")
			.generateCertificate(new java.io.ByteArrayInputStream(userCert.getEncoded()));
		CertifiedKeyPair ckp = new CertifiedKeyPair();
		ckp.setCertificate(jdk);
		assertEquals(userCert, ckp.getCertificate());

		// An Ed25519 signature algorithm names no separate digest, so CertStatus has no hash for
		// certHash and must throw NoSuchAlgorithmException.
		KeyPair ed = java.security.KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
		X509CertImpl edCert = new X509CertImpl(new org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder(new X500Name("CN=Ed"), BigInteger.ONE,
			new Date(), new Date(), new X500Name("CN=Ed"), ed.getPublic()).build(new JcaContentSignerBuilder("Ed25519").build(ed.getPrivate())).getEncoded());
		try {
			new CertStatus(edCert);
			org.junit.Assert.fail("hashed with no digest");
		} catch (java.security.NoSuchAlgorithmException expected) {
		}
	}

	/**
	 * Wraps a body in a version 2 header with an empty DN sender, a single-space rfc822 recipient,
	 * fixed time, key id REF0001, zero transaction id, the shared nonce and free text, so messages
	 * differ only in their body.
	 */
	private static byte[] bcMessage(int type, ASN1Encodable body) throws Exception {
		PKIHeaderBuilder h = new PKIHeaderBuilder(2, new GeneralName(new X500Name("")), new GeneralName(GeneralName.rfc822Name, " "));
		h.setMessageTime(new ASN1GeneralizedTime(new Date(1700000000000L)));
		h.setSenderKID("REF0001".getBytes());
		h.setTransactionID(new byte[16]);
		h.setSenderNonce(nonce);
		h.setRecipNonce(nonce);
		h.setFreeText(new org.bouncycastle.asn1.cmp.PKIFreeText("key_size=2048$"));
		return new org.bouncycastle.asn1.cmp.PKIMessage(h.build(), new org.bouncycastle.asn1.cmp.PKIBody(type, body)).getEncoded();
	}

	/**
	 * One request for the user key with a signature POP, and for key update the oldCertID control.
	 */
	private static org.bouncycastle.asn1.crmf.CertReqMessages certReqMessages(boolean oldCertId) throws Exception {
		// Request id 0 for the user public key, with a signature POP made by the user private key;
		// the sender name goes into the POP input.
		CertificateRequestMessageBuilder b = new CertificateRequestMessageBuilder(BigInteger.ZERO);
		b.setPublicKey(SubjectPublicKeyInfo.getInstance(userKeys.getPublic().getEncoded()));
		b.setAuthInfoSender(new GeneralName(GeneralName.rfc822Name, " "));
		b.setProofOfPossessionSigningKeySigner(new JcaContentSignerBuilder("SHA256withRSA").build(userKeys.getPrivate()));
		if (oldCertId) {
			// oldCertID names the issuer of caCert and serial number 2.
			final org.bouncycastle.asn1.crmf.CertId id = new org.bouncycastle.asn1.crmf.CertId(new GeneralName(X500Name.getInstance(caCert.getIssuerX500Principal().getEncoded())),
				BigInteger.valueOf(2));
			// An anonymous Control supplies the oldCertID type and value to the builder.
			b.addControl(new Control() {
				public ASN1ObjectIdentifier getType() {
					return CRMFObjectIdentifiers.id_regCtrl_oldCertID;
				}

				public ASN1Encodable getValue() {
					return id;
				}
			});
		}
		return new org.bouncycastle.asn1.crmf.CertReqMessages(b.build().toASN1Structure());
	}
}
