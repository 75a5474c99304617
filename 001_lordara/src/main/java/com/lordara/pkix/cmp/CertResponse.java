/*
 * One answer to a certificate request, made of a request id, a PKIStatusInfo, an optional
 * CertifiedKeyPair and optional response-info octets. encode writes these in that order and skips
 * absent optionals. decode probes the next tag to decide whether each optional part is there.
 */
package com.lordara.pkix.cmp;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;

import java.security.cert.X509Certificate;

/**
 * CertResponse is an ASN.1 data structure representing
 * <code>CertResponse</code> definition in the CMP specification.
 * 
 */

public class CertResponse implements ASN1Type {

	private int reqId;
	/**
	 * Created up front so that getStatus and encode have an object to use on a new instance.
	 */
	private PKIStatusInfo status = new PKIStatusInfo();
	private CertifiedKeyPair ckp;
	private byte[] rspInfo;

	public CertResponse() {
	}

	public void setCertReqId(int id) {
		reqId = id;
	}

	public int getCertReqId() {
		return reqId;
	}

	public void setStatus(PKIStatusInfo stat) {
		status = stat;
	}

	public PKIStatusInfo getStatusInfo() {
		return status;
	}

	public int getStatus() {
		return status.getStatus();
	}

	public void setResponseInfo(byte[] info) {
		// The array is copied in and out, so neither side can change the stored bytes.
		// getResponseInfo throws NullPointerException while rspInfo is null, for example after
		// decoding a message without it.
		rspInfo = info.clone();
	}

	public byte[] getResponseInfo() {
		return rspInfo.clone();
	}

	public boolean hasIssuedCert() {
		if (ckp != null)
			return true;
		else
			return false;
	}

	/**
	 * Creates an empty pair on first use. After that, hasIssuedCert returns true and encode
	 * includes the pair, so a certificate must be set on it before encoding.
	 */
	public CertifiedKeyPair getCertifiedKeyPair() {
		if (ckp == null)
			ckp = new CertifiedKeyPair();
		return ckp;
	}

	public void setCertifiedKeyPair(CertifiedKeyPair kp) {
		ckp = kp;
	}

	public X509Certificate getIssuedCert() {
		if (ckp == null)
			return null;
		else
			return ckp.getCertificate();
	}

	/**
	 * Creates the pair if needed and changes only its certificate, leaving any key or publication
	 * info already there.
	 */
	public void setIssuedCert(X509Certificate cert) {
		if (ckp == null)
			ckp = new CertifiedKeyPair();
		ckp.setCertificate(cert);
	}

	/*******************************************************************
	 * ASN1Type interface methods
	 ******************************************************************/
	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int id = enc.encodeSequence();
		enc.encodeInteger(reqId);
		status.encode(enc);
		if (ckp != null)
			ckp.encode(enc);
		if (rspInfo != null) {
			enc.encodeOctetString(rspInfo);
		}
		enc.endOf(id);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int id = dec.decodeSequence();
		reqId = dec.decodeIntegerAsInt();
		status.decode(dec);
		// 16: SEQUENCE (certifiedKeyPair)
		if (dec.nextIsOptional(16)) {
			// Reset to null so a pair from an earlier decode is not reported for a message that
			// lacks one.
			ckp = null;
		} else {
			// An existing pair object is reused and overwritten by its own decode.
			if (ckp == null)
				ckp = new CertifiedKeyPair();
			ckp.decode(dec);
		}
		// 4: OCTET STRING (rspInfo)
		if (dec.nextIsOptional(4)) {
			// Reset for the same reason as ckp, so getResponseInfo reflects only this message.
			rspInfo = null;
		} else {
			rspInfo = dec.decodeOctetString();
		}
		dec.endOf(id);
	}
}
