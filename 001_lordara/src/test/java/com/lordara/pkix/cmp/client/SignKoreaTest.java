/*
 * Runs the client's jobs against a CA started once per class on loopback ports: fetching CA
 * certificates, initial enrolment over HTTP and TCP, key update, key recovery, export and import
 * of key files, and CA error and altered reply handling. register gives each test fresh reference
 * numbers, so tests share no enrolment state. Most tests keep results in a PKCS12 store from
 * keyStore and read them back through the client's getters.
 */
package com.lordara.pkix.cmp.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lordara.Fixtures;
import com.lordara.cryptox.spec.PBEKeySpec;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.lordara.pkix.cmp.client.util.KeyStoreUtil;
import com.lordara.pkix.cmp.client.util.URI;
import com.lordara.pkix.cmp.util.x509CertificateInfo;
import com.lordara.x509.X509CertImpl;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Signature;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.ca.StandInCA;

/**
 * The jobs of PKICMP_SignKorea against the stand-in CA, over HTTP unless named otherwise.
 */
public class SignKoreaTest {

	private static final String IDN = "8001011234567";

	private static StandInCA ca;
	private static URI http;
	/**
	 * Counter behind the reference numbers; register increments it first, so the first is REF1,
	 * and each number is used once per class run.
	 */
	private static int refs;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startCA() throws Exception {
		Fixtures.providers();
		ca = new StandInCA();
		// The real ports are read back afterwards through getHttpPort and getTcpPort.
		ca.start(0, 0, 0);
		http = new URI("http://127.0.0.1:" + ca.getHttpPort() + "/");
	}

	@AfterClass
	public static void stopCA() throws Exception {
		ca.stop();
	}

	/**
	 * Registers a new reference number, whose auth code is "AUTH" and the reference number.
	 */
	private static String register(int certs, String faults) {
		// The registration is space-separated key=value text; for example register(1, "nonce") as
		// the third call sends ref=REF3 auth=AUTHREF3 cn=User3, the idn, certs=1 and fault=nonce.
		String ref = "REF" + (++refs);
		ca.register("ref=" + ref + " auth=AUTH" + ref + " cn=User" + refs + " idn=" + IDN + " certs=" + certs
			+ (faults == null ? "" : " fault=" + faults));
		return ref;
	}

	private static KeyStore keyStore() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12", "LordaraPKCS12");
		ks.load(null, null);
		return ks;
	}

	/**
	 * A caller's key store enrolled with certs certificates under "user", password "pin1".
	 */
	private static PKICMP_SignKorea enrolled(KeyStore ks, String ref, int certs) throws Exception {
		PKICMP_SignKorea client = new PKICMP_SignKorea(ks, http);
		// CA certificates are fetched under the alias that requestIR then names.
		client.requestGetCACert("signKoreaCA", ref, "AUTH" + ref);
		client.requestIR("user", "pin1", IDN, "signKoreaCA", ref, "AUTH" + ref, certs);
		return client;
	}

	@Test
	public void getCACertStoresBothCACertificates() throws Exception {
		KeyStore ks = keyStore();
		String ref = register(2, null);
		PKICMP_SignKorea client = new PKICMP_SignKorea(ks, http);
		// With two certificates registered both CA certificates come back, stored under the alias
		// and under the alias with _enc.
		assertEquals(2, client.requestGetCACert("myCA", ref, "AUTH" + ref));
		assertEquals("2048", client.getFreeText().get("key_size"));
		assertArrayEquals(ca.getSignCertificate(), ks.getCertificate("myCA").getEncoded());
		assertArrayEquals(ca.getKmCertificate(), ks.getCertificate("myCA_enc").getEncoded());
		// Java evaluates the arguments left to right, so ref(refs) runs after register and names
		// the reference just registered; with one certificate the call returns 1.
		assertEquals(1, new PKICMP_SignKorea(keyStore(), http).requestGetCACert("myCA", register(1, null), "AUTH" + ref(refs)));
	}

	private static String ref(int n) {
		return "REF" + n;
	}

	@Test
	public void irEnrolsTwoCertificates() throws Exception {
		KeyStore ks = keyStore();
		PKICMP_SignKorea client = enrolled(ks, register(2, null), 2);
		X509CertImpl sign = new X509CertImpl(client.getUserCert("user"));
		X509CertImpl enc = new X509CertImpl(client.getUserEncCert("user"));
		assertEquals("C=KR, O=StandIn CA, OU=CMP Test, CN=StandIn Root CA", sign.getIssuerDN().toString());
		assertEquals(sign.getSubjectDN().toString(), enc.getSubjectDN().toString());
		assertTrue(ks.getCertificate("user") instanceof X509CertImpl);
		assertKeyMatches(client.getUesrPrivateKey("user", "pin1"), sign);
		// The encryption key is kept under user_enc with the same PIN.
		assertKeyMatches(((PrivateKey) ks.getKey("user_enc", "pin1".toCharArray())).getEncoded(), enc);
		// The EVID random value is kept with the signing key.
		assertNotNull(PrivateKeyInfo.getInstance(client.getUesrPrivateKey("user", "pin1")).getAttributes());
	}

	/**
	 * Proves that a PKCS#8 key belongs to cert by signing one byte and verifying it with the
	 * certificate's public key.
	 */
	private static void assertKeyMatches(byte[] pkcs8, X509CertImpl cert) throws Exception {
		PrivateKey key = new com.lordara.provider.crypto.rsa.RSAPrivateCrtKeyImpl(pkcs8);
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initSign(key);
		sig.update(new byte[] { 1 });
		byte[] s = sig.sign();
		sig.initVerify(cert.getPublicKey());
		sig.update(new byte[] { 1 });
		assertTrue(sig.verify(s));
	}

	@Test
	public void irEnrolsOneCertificateOverTcp() throws Exception {
		for (int version = 1; version <= 2; version++) {
			// Both protocol versions over TCP, with a client made without a caller's key store.
			PKICMP_SignKorea client = new PKICMP_SignKorea(version, new URI("cmp://127.0.0.1:" + ca.getTcpPort(false)));
			String ref = register(1, null);
			assertEquals(1, client.requestGetCACert("signKoreaCA", ref, "AUTH" + ref));
			client.requestIR("user", "pin1", IDN, "signKoreaCA", ref, "AUTH" + ref, 1);
			// The issued subject carries the reference number in its OU.
			assertTrue(new X509CertImpl(client.getUserCert("user")).getSubjectDN().toString().contains("OU=" + ref));
		}
	}

	@Test
	public void preKurAndKurUpdateTwoCertificates() throws Exception {
		KeyStore ks = keyStore();
		PKICMP_SignKorea client = enrolled(ks, register(2, null), 2);
		X509CertImpl old = new X509CertImpl(client.getUserCert("user"));
		// requestPreKUR reports two certificates, then requestKUR replaces them: new serials, same
		// subject, and the new key matches the new certificate.
		assertEquals(2, client.requestPreKUR("user", "pin1"));
		client.requestKUR("user", "pin1", IDN, 2);
		X509CertImpl renewed = new X509CertImpl(client.getUserCert("user"));
		assertNotEquals(old.getSerialNumber(), renewed.getSerialNumber());
		assertEquals(old.getSubjectDN().toString(), renewed.getSubjectDN().toString());
		assertNotEquals(old.getSerialNumber(), new X509CertImpl(client.getUserEncCert("user")).getSerialNumber());
		assertKeyMatches(client.getUesrPrivateKey("user", "pin1"), renewed);
		// A second update straight after the first must also succeed; any CMPException becomes a
		// failure showing its message.
		try {
			client.requestPreKUR("user", "pin1");
			client.requestKUR("user", "pin1", IDN, 2);
		} catch (CMPException e) {
			fail("a second update failed: " + e);
		}
	}

	@Test
	public void kurUpdatesOneCertificate() throws Exception {
		PKICMP_SignKorea client = enrolled(keyStore(), register(1, null), 1);
		X509CertImpl old = new X509CertImpl(client.getUserCert("user"));
		assertEquals(1, client.requestPreKUR("user", "pin1"));
		client.requestKUR("user", "pin1", IDN, 1);
		assertNotEquals(old.getSerialNumber(), new X509CertImpl(client.getUserCert("user")).getSerialNumber());
	}

	@Test
	public void krrReissuesTheSigningCertificate() throws Exception {
		String ref = register(1, null);
		PKICMP_SignKorea client = enrolled(keyStore(), ref, 1);
		X509CertImpl old = new X509CertImpl(client.getUserCert("user"));
		// Recovery stores the reissued certificate and key under a new alias and PIN.
		client.requestKRR("recovered", "pin2", IDN, "signKoreaCA", ref, "AUTH" + ref, 1);
		X509CertImpl recovered = new X509CertImpl(client.getUserCert("recovered"));
		assertNotEquals(old.getSerialNumber(), recovered.getSerialNumber());
		assertKeyMatches(client.getUesrPrivateKey("recovered", "pin2"), recovered);
	}

	/**
	 * The exported certificate and key files, with the CA certificates as PEM, make a new key
	 * store; the key store is stored and loaded again with KeyStoreUtil.
	 */
	@Test
	public void exportedFilesInitAKeyStore() throws Exception {
		PKICMP_SignKorea client = enrolled(keyStore(), register(2, null), 2);
		File cert = tmp.newFile("signCert.der");
		File key = tmp.newFile("signPri.key");
		Files.write(cert.toPath(), client.getUserCert("user"));
		// Key files are encrypted under filepw, apart from the key store PIN; the encryption key's
		// file must decrypt to the same PKCS#8 as user_enc.
		Files.write(key.toPath(), client.getEncUserPrivateKey("user", "pin1", "filepw"));
		byte[] encKey = client.getEncUserEncPrivateKey("user", "pin1", "filepw");
		assertArrayEquals(client.getUesrPrivateKey("user_enc", "pin1"),
			new EncryptedPrivateKeyInfo(encKey).decrypt(new PBEKeySpec("filepw".toCharArray())).getEncoded());

		KeyStore ks = keyStore();
		PKICMP_SignKorea restored = new PKICMP_SignKorea(ks, http);
		// initKeyStore takes the CA alias, both CA certificates as PEM text, the certificate and
		// key file paths, the file password, and the new alias and PIN.
		restored.initKeyStore("signKoreaCA", StandInCA.toPem(ca.getSignCertificate()), StandInCA.toPem(ca.getKmCertificate()),
			cert.getPath(), key.getPath(), "filepw", "restored", "pw2");
		assertArrayEquals(client.getUesrPrivateKey("user", "pin1"), restored.getUesrPrivateKey("restored", "pw2"));
		assertArrayEquals(client.getUserCert("user"), restored.getUserCert("restored"));
		assertArrayEquals(ca.getSignCertificate(), x509CertificateInfo.loadCertificate(StandInCA.toPem(ca.getSignCertificate())).getEncoded());

		File ksFile = tmp.newFile("user.p12");
		KeyStoreUtil.store(ks, ksFile.getPath(), "store".toCharArray());
		KeyStore loaded = keyStore();
		KeyStoreUtil.init(loaded, ksFile.getPath(), "store".toCharArray());
		// The CA alias comes back in lower case with _enc added: signKoreaCA gives
		// signkoreaca_enc.
		assertTrue(loaded.getCertificate("signkoreaca_enc") instanceof X509CertImpl);
		assertArrayEquals(client.getUesrPrivateKey("user", "pin1"), loaded.getKey("restored", "pw2".toCharArray()).getEncoded());
		try {
			// A key store never loaded cannot be stored; the test then reloads the file to show
			// the failed call left it readable.
			KeyStoreUtil.store(KeyStore.getInstance("PKCS12"), ksFile.getPath(), "store".toCharArray());
			fail("stored a key store that was never loaded");
		} catch (KeyStoreException e) {
			KeyStoreUtil.init(loaded, ksFile.getPath(), "store".toCharArray());
			assertTrue(loaded.isKeyEntry("restored"));
		}

		try {
			// A wrong file password must fail with exactly the message password is not matched.
			new PKICMP_SignKorea(keyStore(), http).initKeyStore(null, null, null, cert.getPath(), key.getPath(), "wrongpw", "x", "pw");
			fail("a wrong PIN opened the key file");
		} catch (CMPException e) {
			assertEquals("password is not matched", e.getMessage());
		}
	}

	@Test
	public void caErrorsAreReported() throws Exception {
		String ref = register(1, null);
		// An unknown reference must give error code 1001 and a wrong auth code 1002; only the
		// message prefix is compared.
		String[][] cases = { { "REF-UNKNOWN", "AUTH" + ref, "CA ErrorCode[1001]" }, { ref, "WRONG", "CA ErrorCode[1002]" } };
		for (int i = 0; i < cases.length; i++) {
			try {
				new PKICMP_SignKorea(keyStore(), http).requestGetCACert("signKoreaCA", cases[i][0], cases[i][1]);
				fail("accepted " + cases[i][0]);
			} catch (CMPException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith(cases[i][2]));
			}
		}
	}

	@Test
	public void alteredRepliesAreRefused() throws Exception {
		// register hands each fault name to the CA, and the client must refuse the reply with the
		// message paired to it.
		String[][] cases = { { "nonce", "nonce check failed" }, { "prot", "message verification failed" } };
		for (int i = 0; i < cases.length; i++) {
			String ref = register(1, cases[i][0]);
			PKICMP_SignKorea client = new PKICMP_SignKorea(keyStore(), http);
			// The key size is set before requestIR makes the new keys.
			client.setKeysize(1024);
			try {
				client.requestGetCACert("signKoreaCA", ref, "AUTH" + ref);
				client.requestIR("user", "pin1", IDN, "signKoreaCA", ref, "AUTH" + ref, 1);
				fail("accepted a reply with fault " + cases[i][0]);
			} catch (CMPException e) {
				assertEquals(cases[i][1], e.getMessage());
			}
		}
	}
}
