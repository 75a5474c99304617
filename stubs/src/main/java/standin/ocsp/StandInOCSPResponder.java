/*
 * Stand-in for an OCSP responder, which cannot be reached from here: an HTTP server on 127.0.0.1
 * written with Bouncy Castle alone, that answers each request from its own lists of good and
 * revoked serial numbers, signs with its responder key and echoes the request's nonce.
 */
package standin.ocsp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * The stand-in OCSP responder. Its certificate is issued by the CA it answers for.
 */
public class StandInOCSPResponder {

	private final Provider bc = new BouncyCastleProvider();
	private final KeyPair keys;
	private final X509CertificateHolder cert;
	private final Set good = new HashSet();
	private final Map revoked = new HashMap();
	private boolean alterNonce;
	private HttpServer http;

	/**
	 * Makes the responder key pair and a certificate for it (id-kp-OCSPSigning) issued by the CA.
	 * @param caCert the DER of the CA certificate.
	 * @param caKey the CA's private key.
	 */
	public StandInOCSPResponder(byte[] caCert, PrivateKey caKey) throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		keys = gen.generateKeyPair();
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder b = new X509v3CertificateBuilder(new X509CertificateHolder(caCert).getSubject(),
			BigInteger.valueOf(now), new Date(now - 300000L), new Date(now + 86400000L),
			new X500Name("C=KR,O=StandIn OCSP,CN=StandIn OCSP Responder"), SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));
		b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning));
		cert = b.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(bc).build(caKey));
	}

	public byte[] getCertificate() throws IOException {
		return cert.getEncoded();
	}

	public synchronized void good(BigInteger serial) {
		good.add(serial);
	}

	public synchronized void revoke(BigInteger serial, Date when) {
		revoked.put(serial, when);
	}

	/**
	 * For error-path tests: the echoed nonce gets its first byte changed.
	 */
	public synchronized void setAlterNonce(boolean alter) {
		alterNonce = alter;
	}

	/**
	 * Starts listening on 127.0.0.1; port 0 takes an ephemeral port.
	 */
	public void start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::serve);
		http.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	private void serve(HttpExchange x) throws IOException {
		try {
			OCSPResp resp;
			try {
				resp = answer(new OCSPReq(x.getRequestBody().readAllBytes()));
			} catch (IOException e) {
				resp = new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null);
			}
			byte[] reply = resp.getEncoded();
			x.getResponseHeaders().set("Content-Type", "application/ocsp-response");
			x.sendResponseHeaders(200, reply.length);
			x.getResponseBody().write(reply);
		} catch (Exception e) {
			System.err.println("STANDIN-OCSP error: " + e);
			throw new IOException(e);
		} finally {
			x.close();
		}
	}

	/**
	 * Answers each CertID by its serial: good, revoked with its time, or unknown.
	 */
	private synchronized OCSPResp answer(OCSPReq req) throws Exception {
		DigestCalculator sha1 = new JcaDigestCalculatorProviderBuilder().build().get(RespID.HASH_SHA1);
		BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(cert.getSubjectPublicKeyInfo(), sha1));
		Req[] requests = req.getRequestList();
		for (int i = 0; i < requests.length; i++) {
			// Status is looked up by serial alone, so the CertID's issuer name and key hashes are
			// never checked, unlike a real responder, which answers only for the issuers it
			// serves.
			BigInteger serial = requests[i].getCertID().getSerialNumber();
			// A serial in both lists reports good. Reason code 1 is keyCompromise in the CRLReason
			// list.
			CertificateStatus status = good.contains(serial) ? CertificateStatus.GOOD
				: revoked.containsKey(serial) ? new RevokedStatus((Date) revoked.get(serial), 1) : new UnknownStatus();
			b.addResponse(requests[i].getCertID(), status, new Date(), (Date) null);
		}
		Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		if (nonce != null) {
			byte[] value = nonce.getExtnValue().getOctets().clone();
			if (alterNonce)
				value[value.length - 1] ^= 1;
			b.setResponseExtensions(new Extensions(new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, value)));
		}
		System.err.println("STANDIN-OCSP " + requests.length + " request(s), nonce " + (nonce != null));
		return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, b.build(
			new JcaContentSignerBuilder("SHA256withRSA").setProvider(bc).build(keys.getPrivate()),
			new X509CertificateHolder[] { cert }, new Date()));
	}
}
