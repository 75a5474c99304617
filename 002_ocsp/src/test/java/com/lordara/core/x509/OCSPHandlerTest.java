/*
 * Exercises OCSPRequest, Nonce, OCSPHandler and OCSPResponse end to end against a local OCSP
 * responder, StandInOCSPResponder. Setup runs once for the class. It builds a self-signed CA and
 * two user certificates, starts the responder with serial 100 good and serial 200 revoked, and
 * writes the CA private key to an encrypted PKCS#8 file that is read back as the client key. Each
 * test builds a signed request with a nonce through request(), posts it, and then reads the nonce
 * extension, the response certificates, the signature and the single responses. The last test
 * alters the nonce and the signed bytes, and checks that cert_verify fails with the expected error
 * codes.
 */
package com.lordara.core.x509;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.core.INISAFECore;
import com.lordara.core.crypto.INISecureRandom;
import com.lordara.core.ocsp.OCSPException;
import com.lordara.core.ocsp.OCSPRequest;
import com.lordara.core.ocsp.OCSPResponse;
import com.lordara.core.ocsp.extensions.Nonce;
import com.lordara.cryptox.spec.PBEKeySpec;
import com.lordara.cryptox.spec.PBEParameterSpec;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.lordara.pkcs.pkcs8.PrivateKeyInfo;
import com.lordara.pkix.cmp.util.x509CertificateInfo;
import com.lordara.pkix.ocsp.util.PKIUtil;
import com.lordara.x509.X509CertImpl;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.AlgorithmParameters;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.ocsp.StandInOCSPResponder;

/**
 * The OCSP work behind the licence check, through the core classes the way OCSPManager calls
 * them, against the stand-in OCSP responder.
 */
public class OCSPHandlerTest {

	/**
	 * The CA key pair signs every certificate and is also what the client key file holds, so
	 * requests signed with clientKey verify under certs[0].
	 */
	private static KeyPair caKeys;
	/**
	 * Filled once by certificates(): index 0 is the CA (serial 1), 1 is user serial 100, 2 is user
	 * serial 200.
	 */
	private static X509Certificate[] certs;
	private static StandInOCSPResponder responder;
	private static PrivateKey clientKey;

	/**
	 * The CA, a good and a revoked user certificate (serials 100 and 200, the first with an
	 * AuthorityInfoAccess OCSP URI), loaded as OCSPManager loads them.
	 */
	public static synchronized X509Certificate[] certificates() throws Exception {
		// Cached and synchronized, so OCSPManagerTest and this class share one CA and one key
		// pair; rebuilding would replace caKeys after the responder was started with the old key.
		if (certs != null)
			return certs;
		INISAFECore.getVersion();
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		caKeys = gen.generateKeyPair();
		X500Name ca = new X500Name("C=KR,O=OCSP Test CA,CN=CA");
		// Validity runs from one minute before now to one day (86400000 ms) after, so the
		// certificate is already valid when checked straight away.
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(ca, BigInteger.ONE, new Date(System.currentTimeMillis() - 60000L),
			new Date(System.currentTimeMillis() + 86400000L), ca, caKeys.getPublic());
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		certs = new X509Certificate[] { sign(b), user(ca, 100), user(ca, 200) };
		return certs;
	}

	private static X509Certificate user(X500Name ca, long serial) throws Exception {
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(ca, BigInteger.valueOf(serial), new Date(System.currentTimeMillis() - 60000L),
			new Date(System.currentTimeMillis() + 86400000L), new X500Name("C=KR,O=Users,CN=User" + serial), caKeys.getPublic());
		// Every user certificate gets the same AIA OCSP URI, which is not the responder's real
		// URL; it is only read back by getAuthorityInfoAccess.
		b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription(
			AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, "http://127.0.0.1/ocsp"))));
		return sign(b);
	}

	private static X509Certificate sign(X509v3CertificateBuilder b) throws Exception {
		return x509CertificateInfo.loadCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())).getEncoded());
	}

	@BeforeClass
	public static void startResponder() throws Exception {
		certificates();
		responder = new StandInOCSPResponder(certs[0].getEncoded(), caKeys.getPrivate());
		responder.good(BigInteger.valueOf(100));
		responder.revoke(BigInteger.valueOf(200), new Date(1700000000000L));
		responder.start(0);

		// The client key file, written as the CMP client exports keys, read with PKIUtil.
		AlgorithmID encAlg = new AlgorithmID("1.2.410.200004.1.15");
		AlgorithmParameters params = AlgorithmParameters.getInstance("PBE");
		// PBE parameters with an 8-byte random salt and 2048 iterations.
		params.init(new PBEParameterSpec(new INISecureRandom().doSecureRandom(8), 2048));
		encAlg.setParameter(params.getEncoded());
		File key = File.createTempFile("client", ".key");
		key.deleteOnExit();
		Files.write(key.toPath(), new EncryptedPrivateKeyInfo(new PrivateKeyInfo(caKeys.getPrivate()),
			new PBEKeySpec("keypw".toCharArray()), encAlg).getEncoded());
		// PKIUtil.loadPrivateKey does not use keyAlg, so null is passed.
		clientKey = PKIUtil.loadPrivateKey(key.getPath(), "keypw".toCharArray(), null);
	}

	@AfterClass
	public static void stopResponder() {
		responder.stop();
	}

	/**
	 * Asks about one certificate with a nonce and a signature, as OCSPManager.request does.
	 */
	private static OCSPRequest request(OCSPHandler handler, X509Certificate user, byte[] nonce) throws Exception {
		OCSPRequest req = new OCSPRequest();
		req.setHashAlg("SHA1");
		req.add(certs[0], user);
		Nonce nc = new Nonce();
		nc.setNonce(nonce);
		req.addExtension(nc);
		// getAlgName must run before getSignAlg, because getSignAlg returns the
		// AlgorithmIdentifier that the last getAlgName recorded on this handler.
		req.sign(certs[0], clientKey, handler.getAlgName("SHA256withRSA"), handler.getSignAlg(), "Lordara");
		return req;
	}

	@Test
	public void goodAndRevokedCertificates() throws Exception {
		OCSPHandler handler = new OCSPHandler();
		byte[] nonce = new INISecureRandom().doSecureRandom(16);
		OCSPRequest req = request(handler, certs[1], nonce);
		// Parses the encoded request back with Bouncy Castle to check that sign() produced a
		// request that verifies under the requestor certificate certs[0].
		assertTrue(new OCSPReq(req.getEncoded()).isSignatureValid(new JcaContentVerifierProviderBuilder().build(certs[0])));
		// "5000" sets both the connect and the read timeout to 5000 ms.
		handler.getResponseType(responder.getUrl(), req, new OCSPResponse(), "5000");

		// The extension value is an OCTET STRING: 0x04, 0x10, then the 16 nonce bytes, 18 bytes in
		// all. Since 16 < 0x80 and 16 == 18 - 2, Nonce strips the two header bytes and returns the
		// bare nonce.
		assertArrayEquals(nonce, new Nonce(handler.getResType_ExtensionValue("1.3.6.1.5.5.7.48.1.2")).getNonce());
		X509Certificate[] signers = handler.getCert();
		assertTrue(signers[0] instanceof X509CertImpl);
		handler.cert_verify(signers[0].getPublicKey());
		// Bouncy Castle reports a good status as null, so null means serial 100 is good.
		assertNull(((SingleResp) handler.getResponse().nextElement()).getCertStatus());

		// The same handler is reused; getResponseType clears the previous response first. The
		// four-argument overload without a timeout passes null, which leaves the timeouts unset.
		handler.getResponseType(responder.getUrl(), request(handler, certs[2], nonce), new OCSPResponse());
		SingleResp revoked = (SingleResp) handler.getResponse().nextElement();
		assertEquals(new Date(1700000000000L), ((RevokedStatus) revoked.getCertStatus()).getRevocationTime());
	}

	@Test
	public void responderCertificatePathAndAccessLocation() throws Exception {
		OCSPHandler handler = new OCSPHandler();
		// A one-byte nonce is enough here, since this test does not look at the nonce.
		handler.getResponseType(responder.getUrl(), request(handler, certs[1], new byte[] { 1 }), new OCSPResponse());
		X509Certificate signer = handler.getCert()[0];

		File trust = File.createTempFile("trust", ".properties");
		File caFile = File.createTempFile("cacert", ".der");
		trust.deleteOnExit();
		caFile.deleteOnExit();
		Files.write(caFile.toPath(), certs[0].getEncoded());
		// Backslashes are turned into slashes because java.util.Properties treats a backslash as
		// an escape when loading.
		Files.write(trust.toPath(), ("OCSP_CA=" + caFile.getPath().replace('\\', '/') + "\n").getBytes());
		assertTrue(x509CertificateInfo.validate(signer, trust.getPath(), "OCSP_CA"));
		assertFalse(x509CertificateInfo.validate(signer, null, null));
		assertFalse(x509CertificateInfo.validate(signer, trust.getPath(), "OTHER"));

		assertEquals("http://127.0.0.1/ocsp", x509CertificateInfo.getAuthorityInfoAccess(certs[1]));
		// The CA certificate has no AuthorityInfoAccess extension, so null is expected.
		assertNull(x509CertificateInfo.getAuthorityInfoAccess(certs[0]));
	}

	@Test
	public void alteredResponsesAreSeen() throws Exception {
		OCSPHandler handler = new OCSPHandler();
		byte[] nonce = new INISecureRandom().doSecureRandom(16);
		OCSPResponse resp = new OCSPResponse();
		// The reset in finally matters because the responder is static and shared by every test in
		// the class.
		responder.setAlterNonce(true);
		try {
			handler.getResponseType(responder.getUrl(), request(handler, certs[1], nonce), resp);
		} finally {
			responder.setAlterNonce(false);
		}
		assertFalse(java.util.Arrays.equals(nonce, new Nonce(handler.getResType_ExtensionValue("1.3.6.1.5.5.7.48.1.2")).getNonce()));

		// One changed byte in the signed data: the nonce that the response carries.
		byte[] der = resp.getEncoded();
		byte[] received = new Nonce(handler.getResType_ExtensionValue("1.3.6.1.5.5.7.48.1.2")).getNonce();
		// Finds the first place in the DER where the received nonce appears and flips the low bit
		// of its first byte. This changes a value inside the signed response data without changing
		// its ASN.1 structure, so the response still parses.
		for (int i = 0; i + received.length <= der.length; i++) {
			if (java.util.Arrays.equals(received, java.util.Arrays.copyOfRange(der, i, i + received.length))) {
				der[i] ^= 1;
				break;
			}
		}
		// Port 0 lets the system pick a free loopback port. The handler sends the altered bytes
		// with status 200 for any path and any request.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", x -> {
			x.sendResponseHeaders(200, der.length);
			x.getResponseBody().write(der);
			x.close();
		});
		server.start();
		try {
			handler.getResponseType("http://127.0.0.1:" + server.getAddress().getPort() + "/", request(handler, certs[1], nonce), resp);
			// The responder ID check passes because the key is unchanged, so only the signature
			// check fails, giving OCSP_0009.
			assertVerifyFails(handler, "OCSP_0009");
		} finally {
			server.stop(0);
		}

		handler.getResponseType(responder.getUrl(), request(handler, certs[1], nonce), resp);
		// With SHA256 the key hash of the signer's key no longer equals the SHA-1 key hash in the
		// responder ID, so OCSP_0010 is thrown before the signature is checked. This relies on the
		// responder naming itself by key hash; with a name, keyHash is null.
		handler.setMDAlgorithmID("SHA256");
		assertVerifyFails(handler, "OCSP_0010");
	}

	private static void assertVerifyFails(OCSPHandler handler, String code) throws Exception {
		try {
			handler.cert_verify(handler.getCert()[0].getPublicKey());
			// fail() throws an AssertionError, which is not an OCSPException, so it passes through
			// the catch below.
			fail("verified an altered response");
		} catch (OCSPException e) {
			assertEquals(code, e.getErrorCode());
		}
	}
}
