/*
 * Holds the three certificates a CA announces when it changes its key and converts them to and
 * from one ASN.1 SEQUENCE. The setters and getters store and return the references as given.
 * encode writes the DER bytes of oldWithNew, newWithOld and newWithNew in that fixed order, and
 * decode reads three certificates back in the same order.
 */
package com.lordara.pkix.cmp;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.x509.X509CertImpl;

import java.security.cert.X509Certificate;

/**
 * <code>CAKeyUpdAnnContent</code> is an ASN.1 data structure representing
 * <code>CAKeyUpdAnnContent </code> definition in CMP specification.
 * 
 */

public class CAKeyUpdAnnContent implements ASN1Type {

	private X509Certificate oldWithNew;
	private X509Certificate newWithOld;
	private X509Certificate newWithNew;

	public CAKeyUpdAnnContent() {
	}

	public void setOldWithNew(X509Certificate cert) {
		oldWithNew = cert;
	}

	public void setNewWithOld(X509Certificate cert) {
		newWithOld = cert;
	}

	public void setNewWithNew(X509Certificate cert) {
		newWithNew = cert;
	}

	public X509Certificate getOldWithNew() {
		return oldWithNew;
	}

	public X509Certificate getNewWithOld() {
		return newWithOld;
	}

	public X509Certificate getNewWithNew() {
		return newWithNew;
	}

	/************************************************************************
	 * ASN1Type interface methods
	 ***********************************************************************/
	public void encode(ASN1Encoder enc) throws ASN1Exception {
		// Any exception inside this block is rethrown as ASN1Exception. That includes the
		// NullPointerException raised when one of the three certificates was never set.
		try {
			int id = enc.encodeSequence();
			enc.encodeAny(oldWithNew.getEncoded());
			enc.encodeAny(newWithOld.getEncoded());
			enc.encodeAny(newWithNew.getEncoded());
			enc.endOf(id);
		} catch (Exception ex) {
			throw new ASN1Exception(ex);
		}
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		X509CertImpl t = null;
		int id = dec.decodeSequence();
		// A new X509CertImpl is made for each field, so the three fields never share one object.
		t = new X509CertImpl();
		t.decode(dec);
		oldWithNew = t;
		t = new X509CertImpl();
		t.decode(dec);
		newWithOld = t;
		t = new X509CertImpl();
		t.decode(dec);
		newWithNew = t;
		dec.endOf(id);
	}
}
