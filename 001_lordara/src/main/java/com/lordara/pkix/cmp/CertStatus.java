/*
 * A certificate-confirmation entry holding a hash of the certificate, the request id and an
 * optional PKIStatusInfo. The certificate-based constructor and setter choose a digest from the
 * certificate's signature algorithm name and hash its DER encoding. encode and decode use a
 * SEQUENCE whose trailing status may be missing.
 */
package com.lordara.pkix.cmp;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * CertStatus is an ASN.1 data structure representing <code>CertStatus</code>
 * definition in the CMP specification.
 * 
 */

public class CertStatus implements ASN1Type {

	private byte[] certHash;
	private int reqID;
	private PKIStatusInfo status;

	public CertStatus() {
	}

	public CertStatus(X509Certificate cert) throws CertificateEncodingException, NoSuchAlgorithmException {
		setCertHash(cert);
	}

	/**
	 * Returns the stored array itself, not a copy, while setCertHash(byte[]) stores a clone.
	 */
	public byte[] getCertHash() {
		return certHash;
	}

	public void setCertHash(byte[] hash) {
		certHash = hash.clone();
	}

	/**
	 * For example, a signature algorithm named "SHA256withRSA" contains "SHA256", so SHA-256 is
	 * chosen and the stored hash is 32 bytes.
	 */
	public void setCertHash(X509Certificate cert) throws CertificateEncodingException, NoSuchAlgorithmException {
		// pick the digest algorithm from the signature algorithm
		String alg = cert.getSigAlgName();
		String algName = null;
		// SHA1 is tested first; a name matching none of these throws NoSuchAlgorithmException.
		if (alg.indexOf("SHA1") >= 0)
		{
			algName = "SHA1";
		}
		else if (alg.indexOf("SHA-256") >= 0 || alg.indexOf("SHA256") >= 0)
		{
			algName = "SHA-256";
		}
		else if (alg.indexOf("SHA-384") >= 0 || alg.indexOf("SHA384") >= 0)
		{
			algName = "SHA-384";
		}
		else if (alg.indexOf("SHA-512") >= 0 || alg.indexOf("SHA512") >= 0)
		{
			algName = "SHA-512";
		}
		else if (alg.indexOf("MD5") >= 0)
		{
			algName = "MD5";
		}

		if (algName == null)
			throw new NoSuchAlgorithmException("no digest known for " + alg);
		// getInstance can still throw NoSuchAlgorithmException if no installed provider offers the
		// chosen digest.
		MessageDigest md = MessageDigest.getInstance(algName);
		// The digest covers the certificate's full DER encoding. An encoding failure surfaces as
		// CertificateEncodingException.
		certHash = md.digest(cert.getEncoded());
	}

	public void setCertReqId(int i) {
		reqID = i;
	}

	public int getCertReqId() {
		return reqID;
	}

	public void setPKIStatusInfo(PKIStatusInfo statusInfo) {
		status = statusInfo;
	}

	public PKIStatusInfo getPKIStatusInfo() {
		return status;
	}

	/**************************************************************
	 * ASN1Type interface methods
	 *************************************************************/

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int id = enc.encodeSequence();
		enc.encodeOctetString(certHash);
		enc.encodeInteger(reqID);
		// A null status is left out, so the decoded form then has only the hash and the id.
		if (status != null)
			status.encode(enc); // optional
		enc.endOf(id);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int id = dec.decodeSequence();
		certHash = dec.decodeOctetString();
		reqID = dec.decodeIntegerAsInt();
		// When more content follows the id, it is decoded as the status into the existing object
		// or a new one, and the second endOf closes the SEQUENCE. When nothing follows, status
		// keeps whatever value it held before.
		if (dec.endOf(id) == false) {
			if (status == null)
				status = new PKIStatusInfo();
			status.decode(dec);
			dec.endOf(id);
		}
	}
}
