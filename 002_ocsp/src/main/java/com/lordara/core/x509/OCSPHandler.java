package com.lordara.core.x509;

import com.lordara.core.INISAFECore;
import com.lordara.core.ocsp.OCSPException;
import com.lordara.core.ocsp.OCSPRequest;
import com.lordara.core.ocsp.OCSPResponse;
import com.lordara.x509.X509CertImpl;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

/**
 * Sends OCSP requests over HTTP and reads the basic OCSP response: its extensions, its
 * certificates, its signature and its single responses. It keeps the last response.
 * Error codes: OCSP_0006 HTTP status, OCSP_0007 response status, OCSP_0008 response type,
 * OCSP_0009 signature, OCSP_0010 responder key.
 */
public class OCSPHandler {

	/**
	 * Used only by cert_verify, to hash the responder's key.
	 */
	private String mdAlg = "SHA1";
	/**
	 * Null until getAlgName runs.
	 */
	private AlgorithmIdentifier signAlg;
	/**
	 * Null until getResponseType succeeds. Until then the getters below throw
	 * NullPointerException.
	 */
	private BasicOCSPResp basic;

	public OCSPHandler() {
	}

	/**
	 * Sets the hash with which a responder named by key is matched, "SHA1" by default.
	 */
	public void setMDAlgorithmID(String id) {
		mdAlg = id;
	}

	/**
	 * Returns the JCA name of a signature algorithm given by name or OID, and records its
	 * AlgorithmIdentifier for getSignAlg.
	 */
	public String getAlgName(String configured) throws Exception {
		// At least two dot-separated numbers are taken as an OID with NULL parameters. Anything
		// else is a name for the Bouncy Castle finder.
		if (configured.matches("[0-9]+(\\.[0-9]+)+")) {
			signAlg = new AlgorithmIdentifier(new ASN1ObjectIdentifier(configured), DERNull.INSTANCE);
			return new DefaultAlgorithmNameFinder().getAlgorithmName(signAlg);
		}
		signAlg = new DefaultSignatureAlgorithmIdentifierFinder().find(configured);
		return configured;
	}

	/**
	 * Returns the AlgorithmIdentifier recorded by the last getAlgName.
	 */
	public Object getSignAlg() {
		return signAlg;
	}

	public void getResponseType(String url, OCSPRequest req, OCSPResponse resp) throws Exception {
		getResponseType(url, req, resp, null);
	}

	/**
	 * Posts the request to url and reads the answer into resp and this handler.
	 * @param timeoutMs the connect and read timeout in milliseconds, or null for none.
	 * @throws OCSPException for a status other than 200, an unsuccessful response or one that is
	 *         not a basic OCSP response.
	 */
	public void getResponseType(String url, OCSPRequest req, OCSPResponse resp, String timeoutMs) throws Exception {
		// Cleared first, so a failed call does not leave the previous response to be read.
		basic = null;
		INISAFECore.debug("OCSP request to " + url);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (timeoutMs != null) {
			// timeoutMs must be a decimal integer, or parseInt throws. The same value sets both
			// timeouts, and "0" means no timeout.
			conn.setConnectTimeout(Integer.parseInt(timeoutMs));
			conn.setReadTimeout(Integer.parseInt(timeoutMs));
		}
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/ocsp-request");
		OutputStream out = conn.getOutputStream();
		out.write(req.getEncoded());
		out.close();
		if (conn.getResponseCode() != 200)
			throw new OCSPException("OCSP_0006", "HTTP status " + conn.getResponseCode());
		byte[] der = conn.getInputStream().readAllBytes();
		// Set before the status checks, so resp holds the bytes even of a response that is then
		// refused.
		resp.setEncoded(der);
		OCSPResp r = new OCSPResp(der);
		INISAFECore.debug("OCSP response status " + r.getStatus());
		if (r.getStatus() != OCSPResp.SUCCESSFUL)
			throw new OCSPException("OCSP_0007", "OCSP response status " + r.getStatus());
		if (!(r.getResponseObject() instanceof BasicOCSPResp))
			throw new OCSPException("OCSP_0008", "Not a basic OCSP response");
		basic = (BasicOCSPResp) r.getResponseObject();
	}

	/**
	 * Returns the content of the extnValue of the response extension oid, or null.
	 */
	public byte[] getResType_ExtensionValue(String oid) {
		Extension ext = basic.getExtension(new ASN1ObjectIdentifier(oid));
		// The extnValue's content is the DER of the extension's value. For the nonce this is an
		// OCTET STRING, which Nonce(byte[]) unwraps.
		return (ext == null) ? null : ext.getExtnValue().getOctets();
	}

	/**
	 * Returns the certificates of the response; none gives an empty array.
	 */
	public X509Certificate[] getCert() throws Exception {
		X509CertificateHolder[] certs = basic.getCerts();
		X509Certificate[] ret = new X509Certificate[certs.length];
		for (int i = 0; i < certs.length; i++)
			ret[i] = new X509CertImpl(certs[i].getEncoded());
		return ret;
	}

	/**
	 * Verifies the signature of the response under key; a responder named by key hash must be
	 * this key.
	 * @throws OCSPException when it does not verify.
	 */
	public void cert_verify(PublicKey key) throws Exception {
		// A responder named byKey gives its key hash here. A responder named byName gives null and
		// skips the key check.
		byte[] keyHash = basic.getResponderId().toASN1Primitive().getKeyHash();
		if (keyHash != null) {
			// The hash covers only the subjectPublicKey bits, not the whole SubjectPublicKeyInfo.
			// A different mdAlg from the responder's hash gives OCSP_0010.
			byte[] bits = SubjectPublicKeyInfo.getInstance(key.getEncoded()).getPublicKeyData().getBytes();
			if (!Arrays.equals(keyHash, MessageDigest.getInstance(mdAlg).digest(bits)))
				throw new OCSPException("OCSP_0010", "The responder is not the key's holder");
		}
		// Runs after the key check, so a responder that is not this key's holder reports OCSP_0010
		// rather than OCSP_0009.
		if (!basic.isSignatureValid(new JcaContentVerifierProviderBuilder().build(key)))
			throw new OCSPException("OCSP_0009", "The OCSP response signature does not verify");
	}

	/**
	 * Returns the single responses (Bouncy Castle SingleResp: certificate id, status, times).
	 */
	public Enumeration getResponse() {
		// A new Enumeration over the single responses, in the response's order.
		return new Vector(Arrays.asList(basic.getResponses())).elements();
	}
}
