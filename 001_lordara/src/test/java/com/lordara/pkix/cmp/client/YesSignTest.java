/*
 * Runs the CMP client jobs of PKICMP_YesSign and USIM_PKICMP_YesSign against one StandInCA, which
 * is started once for the class and reached over HTTP. Each test first registers a fresh reference
 * through register. The client then has to call requestGetCACert, which fills keyStore with the CA
 * certificates, before requestIR, and requestPreKUR before requestKUR. MemoryUSIM takes the place
 * of the USIM: it holds RSA keys in memory and promotes the buffered pair when a certificate is
 * stored. The static ca, http and refs are shared by every test of the class.
 */
package com.lordara.pkix.cmp.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lordara.Fixtures;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.cryptox.spec.PBEKeySpec;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.lordara.pkix.cmp.client.util.URI;
import com.lordara.x509.X509CertImpl;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.ca.StandInCA;

/**
 * The jobs of PKICMP_YesSign and USIM_PKICMP_YesSign against the YesSign flavour of the
 * stand-in CA.
 */
public class YesSignTest {

	/**
	 * The same IDN goes into every registration and is passed again to requestIR and requestKUR,
	 * so the client's value always matches the CA's record.
	 */
	private static final String IDN = "8001011234567";

	private static StandInCA ca;
	private static URI http;
	/**
	 * The reference counter is never reset, so references stay unique across all tests in any
	 * order; the pre-increment makes the first one "YES1".
	 */
	private static int refs;

	@BeforeClass
	public static void startCA() throws Exception {
		Fixtures.providers();
		ca = new StandInCA();
		ca.start(0, 0, 0);
		// The URI takes the port the CA reports after start, so it can only be built once start
		// has returned.
		http = new URI("http://127.0.0.1:" + ca.getHttpPort() + "/yessign");
	}

	@AfterClass
	public static void stopCA() throws Exception {
		ca.stop();
	}

	/**
	 * Registers one reference and returns it; for example the third call registers ref=YES3
	 * auth=AUTHYES3 cn=User3. Callers pass "AUTH" + ref as the auth code to match. The tests
	 * expect requestGetCACert and requestPreKUR to return the certs value given here.
	 */
	private static String register(int certs) {
		String ref = "YES" + (++refs);
		ca.register("ref=" + ref + " auth=AUTH" + ref + " cn=User" + refs + " idn=" + IDN + " certs=" + certs + " key_size=1024");
		return ref;
	}

	/**
	 * The USIM of the tests: an RSA key pair in memory, and the buffered new one.
	 */
	static class MemoryUSIM implements USIMAdapter {
		/**
		 * The pair behind the stored certificate; it stays null until setBufferUserCertificate
		 * first promotes the buffer.
		 */
		KeyPair current;
		/**
		 * The pair made by bufferGenerateKeyPair, which is the one sent for certification and not
		 * yet backed by a certificate.
		 */
		KeyPair buffer;
		Certificate cert;

		public Certificate getSelectedUserCertificate() {
			return cert;
		}

		/**
		 * Storing the issued certificate also makes the buffered pair current, which is why the
		 * tests can compare current's public key with the certificate's key.
		 */
		public void setBufferUserCertificate(Certificate cert) {
			this.cert = cert;
			current = buffer;
		}

		public void bufferGenerateKeyPair(int keySize) throws Exception {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(keySize);
			buffer = gen.generateKeyPair();
		}

		public PublicKey getBufferPublicKey() {
			return buffer.getPublic();
		}

		/**
		 * The random is ignored, because KeyPairGenerator draws its own randomness.
		 */
		public void setBufferRandom(byte[] random) {
		}

		/**
		 * The JCA algorithm name comes from ai; isUseBufferPrivKey selects the new buffered key
		 * (for example for proof of possession), and false selects the current one.
		 */
		public byte[] sign(AlgorithmID ai, byte[] data, boolean isUseBufferPrivKey) throws java.security.InvalidKeyException,
				java.security.NoSuchAlgorithmException, java.security.SignatureException {
			Signature sig = Signature.getInstance(ai.getAlgName());
			sig.initSign((isUseBufferPrivKey ? buffer : current).getPrivate());
			sig.update(data);
			return sig.sign();
		}
	}

	@Test
	public void getCACertStoresTheSwappedCertificates() throws Exception {
		String ref = register(2);
		PKICMP_YesSign client = new PKICMP_YesSign(1, http);
		// With a two-certificate reference the CA's signing certificate is stored under the CA
		// alias and its KM certificate under the alias with "_enc".
		assertEquals(2, client.requestGetCACert("yessignCA", ref, "AUTH" + ref));
		assertArrayEquals(ca.getSignCertificate(), client.keyStore.getCertificate("yessignCA").getEncoded());
		assertArrayEquals(ca.getKmCertificate(), client.keyStore.getCertificate("yessignCA_enc").getEncoded());
	}

	@Test
	public void irAndKurWithOneAndTwoCertificates() throws Exception {
		// Each pass uses a fresh reference and client, so the one- and two-certificate runs share
		// no key store.
		for (int certs = 1; certs <= 2; certs++) {
			String ref = register(certs);
			PKICMP_YesSign client = new PKICMP_YesSign(1, http);
			client.requestGetCACert("yessignCA", ref, "AUTH" + ref);
			client.requestIR("user", "pin1", IDN, "yessignCA", ref, "AUTH" + ref, certs);
			X509CertImpl old = (X509CertImpl) client.keyStore.getCertificate("user");
			assertTrue(old.getSubjectDN().toString().contains("OU=" + ref));
			// A "user_enc" key entry exists only when the CA issued a second (encryption)
			// certificate.
			assertEquals(certs == 2, client.keyStore.isKeyEntry("user_enc"));

			assertEquals(certs, client.requestPreKUR("user", "pin1"));
			client.requestKUR("user", "pin1", IDN, certs);
			X509CertImpl renewed = (X509CertImpl) client.keyStore.getCertificate("user");
			// Renewal must give a new serial number but keep the subject name.
			assertNotEquals(old.getSerialNumber(), renewed.getSerialNumber());
			assertEquals(old.getSubjectDN().toString(), renewed.getSubjectDN().toString());
		}
	}

	@Test
	public void usimEnrolsAndUpdates() throws Exception {
		String ref = register(1);
		MemoryUSIM usim = new MemoryUSIM();
		USIM_PKICMP_YesSign client = new USIM_PKICMP_YesSign(1, http, usim);
		// The key store is seeded with the CA's two certificates in PEM before the exchange
		// starts.
		client.initKeyStore("yessignCA", StandInCA.toPem(ca.getSignCertificate()), StandInCA.toPem(ca.getKmCertificate()), "user");
		assertEquals(1, client.requestGetCACert("yessignCA", ref, "AUTH" + ref));
		// no key size set: the CA's key_size of the genp is taken
		client.key_size = -1;
		client.requestIR("user", "pin1", IDN, "yessignCA", ref, "AUTH" + ref, 1);
		X509Certificate issued = (X509Certificate) usim.getSelectedUserCertificate();
		// The issued key equals current only because setBufferUserCertificate promoted the
		// buffered pair.
		assertEquals(usim.current.getPublic(), issued.getPublicKey());
		assertTrue(client.keyStore.getCertificate("user") instanceof X509CertImpl);
		// a CA encryption certificate of the CA's own organisation comes first in the key store
		Certificate signCA = client.keyStore.getCertificate("yessignCA");
		// The signing certificate is put back unchanged after the inserted "_enc" entry, so only
		// the order and that entry differ.
		client.keyStore.deleteEntry("yessignCA");
		client.keyStore.setCertificateEntry("yessignCA_enc", Fixtures.certificate("C=KR,O=StandIn CA,CN=KM", Fixtures.keyPair(),
			"C=KR,O=StandIn CA,CN=KM", Fixtures.keyPair().getPrivate(), 7));
		client.keyStore.setCertificateEntry("yessignCA", signCA);

		assertEquals(1, client.requestPreKUR("user", "pin1"));
		client.requestKUR("user", "pin1", IDN, 1);
		X509Certificate renewed = (X509Certificate) usim.getSelectedUserCertificate();
		assertNotEquals(issued.getSerialNumber(), renewed.getSerialNumber());
		// After KUR, current is the newly buffered pair again, and the renewed certificate carries
		// its key.
		assertEquals(usim.current.getPublic(), renewed.getPublicKey());

		// The private key is written as an EncryptedPrivateKeyInfo under "filepw"; decrypting it
		// with the same password must give back the identical PKCS#8 encoding.
		byte[] file = client.getEncUserPrivateKey(usim.current.getPrivate(), "filepw");
		assertArrayEquals(usim.current.getPrivate().getEncoded(),
			new EncryptedPrivateKeyInfo(file).decrypt(new PBEKeySpec("filepw".toCharArray())).getEncoded());
	}

	@Test
	public void usimIrWithTwoCertificatesFails() throws Exception {
		// A USIM client accepts one certificate only, so a two-certificate enrolment must end in a
		// CMPException with exactly this message.
		String ref = register(2);
		USIM_PKICMP_YesSign client = new USIM_PKICMP_YesSign(1, http, new MemoryUSIM());
		client.requestGetCACert("yessignCA", ref, "AUTH" + ref);
		try {
			client.requestIR("user", "pin1", IDN, "yessignCA", ref, "AUTH" + ref, 2);
			fail("a USIM enrolled two certificates");
		} catch (CMPException e) {
			assertEquals("expected number of response is only one, but this time[1]", e.getMessage());
		}
	}
}
