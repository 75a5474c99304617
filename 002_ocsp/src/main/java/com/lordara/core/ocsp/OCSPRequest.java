package com.lordara.core.ocsp;

import com.lordara.core.ocsp.extensions.Nonce;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * An OCSP request (RFC 6960): one CertID a certificate, optional extensions, and optionally the
 * requestor's signature.
 */
public class OCSPRequest {

	/**
	 * Read only when add runs, so changing it later leaves the CertIDs already added as they are.
	 */
	private String hashAlg = "SHA1";
	/**
	 * CertificateIDs in the order they were added; this is also their order in the request.
	 */
	private List ids = new ArrayList();
	/**
	 * Only one nonce is kept; a second addExtension replaces the first.
	 */
	private Extension nonce;
	/**
	 * The signed request, kept until add or addExtension clears it so that getEncoded never
	 * returns a request without the later change.
	 */
	private OCSPReq signed;

	public OCSPRequest() {
	}

	/**
	 * Sets the hash of the CertIDs, such as "SHA1".
	 */
	public void setHashAlg(String hashAlg) {
		this.hashAlg = hashAlg;
	}

	/**
	 * Adds a request for subject, whose issuer certificate is issuer.
	 */
	public void add(X509Certificate issuer, X509Certificate subject) throws Exception {
		AlgorithmIdentifier alg = new DefaultDigestAlgorithmIdentifierFinder().find(hashAlg);
		// The CertID hashes the issuer's name and key with hashAlg and carries the subject's
		// serial number.
		ids.add(new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(alg),
			new JcaX509CertificateHolder(issuer), subject.getSerialNumber()));
		signed = null;
	}

	public void addExtension(Nonce n) throws IOException {
		// The nonce is wrapped twice: the outer OCTET STRING is the extnValue and the inner one
		// holds the nonce. A 16-byte nonce gives an extnValue content of 04 10 followed by the 16
		// bytes, which Nonce(byte[]) unwraps.
		nonce = new Extension(new ASN1ObjectIdentifier(Nonce.OID), false, new DEROctetString(new DEROctetString(n.getNonce())));
		signed = null;
	}

	/**
	 * Signs the request: the requestorName is cert's subject, the signature is made with algName
	 * of the provider and named algId, and cert goes with it.
	 * @param algId the AlgorithmIdentifier of the signature, as OCSPHandler.getSignAlg gives it.
	 */
	public void sign(X509Certificate cert, PrivateKey key, String algName, final Object algId, String provider)
			throws Exception {
		// A provider name that is not registered throws NoSuchProviderException here.
		final Signature sig = Signature.getInstance(algName, provider);
		sig.initSign(key);
		final ByteArrayOutputStream tbs = new ByteArrayOutputStream();
		ContentSigner signer = new ContentSigner() {
			public AlgorithmIdentifier getAlgorithmIdentifier() {
				// The cast throws ClassCastException unless algId is an AlgorithmIdentifier. It
				// must name the same algorithm as algName, or the signature will not verify under
				// it.
				return (AlgorithmIdentifier) algId;
			}

			public OutputStream getOutputStream() {
				return tbs;
			}

			public byte[] getSignature() {
				try {
					// The builder writes all of the TBSRequest into tbs before it calls this
					// method. The interface cannot throw checked exceptions, so they are wrapped.
					sig.update(tbs.toByteArray());
					return sig.sign();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		};
		OCSPReqBuilder b = builder();
		// The subject is taken from its DER encoding, so the name keeps the certificate's exact
		// encoding.
		b.setRequestorName(new GeneralName(X500Name.getInstance(cert.getSubjectX500Principal().getEncoded())));
		// The certificate goes into optionalSignature so that a responder can verify the request
		// with it.
		signed = b.build(signer, new X509CertificateHolder[] { new JcaX509CertificateHolder(cert) });
	}

	/**
	 * Returns the DER of the request, signed if sign was called after the last change.
	 */
	public byte[] getEncoded() throws Exception {
		// An unsigned request is rebuilt on every call.
		return (signed != null) ? signed.getEncoded() : builder().build().getEncoded();
	}

	/**
	 * Shared by sign and by the unsigned encoding, so both carry the same requests and nonce.
	 */
	private OCSPReqBuilder builder() {
		OCSPReqBuilder b = new OCSPReqBuilder();
		for (int i = 0; i < ids.size(); i++)
			b.addRequest((CertificateID) ids.get(i));
		if (nonce != null)
			b.setRequestExtensions(new Extensions(nonce));
		return b;
	}
}
