/*
 * Carries an optional list of CA certificates and a list of CertResponse entries. encode writes an
 * outer SEQUENCE holding an explicit [1] caPubs field, present only if certificates exist,
 * followed by a SEQUENCE OF responses. decode reads the same layout and replaces both lists.
 */
package com.lordara.pkix.cmp;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.ASN1Type;
import com.lordara.x509.Certificates;

import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

/**
 * CertRepMessage is an ASN.1 data structure representing
 * <code>CertRepMessage</code> definition in the CMP specification.
 * 
 */

public class CertRepMessage implements ASN1Type {

	private Certificates caPubs = new Certificates();
	private Vector resps = new Vector();

	public CertRepMessage() {
	}

	public Enumeration certElements() {
		return caPubs.elements();
	}

	public Enumeration respElements() {
		return resps.elements();
	}

	public int nOfCerts() {
		return caPubs.size();
	}

	public int nOfResponses() {
		return resps.size();
	}

	public void clearCerts() {
		caPubs.clear();
	}

	public void clearResponses() {
		resps.removeAllElements();
	}

	public X509Certificate certificateAt(int i) {
		// Unlike responseAt, this method does no range check of its own; an out-of-range index
		// behaves as Certificates.elementAt does.
		return caPubs.elementAt(i);
	}

	/**
	 * Returns the held collection itself, so changes made through it show up in later encode
	 * calls.
	 */
	public Certificates getCACertificates() {
		return caPubs;
	}

	public CertResponse responseAt(int i) {
		if (i < 0 || i >= resps.size())
			return null;
		return (CertResponse) resps.elementAt(i);
	}

	public void addCertificate(X509Certificate cert) {
		caPubs.add(cert);
	}

	public void addResponse(CertResponse rep) {
		resps.addElement(rep);
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int id = enc.encodeSequence();
		// An empty certificate list leaves the [1] field out entirely, and decoding such a message
		// yields an empty list again.
		if (caPubs.size() > 0) {
			int capid = enc.encodeExplicit(ASN1Tag.makeContextTag(1));
			caPubs.encode(enc);
			enc.endOf(capid);
		}
		int repid = enc.encodeSequenceOf();
		for (int i = 0; i < resps.size(); i++) {
			CertResponse p = (CertResponse) resps.elementAt(i);
			p.encode(enc);
		}
		enc.endOf(repid);
		enc.endOf(id);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int id = dec.decodeSequenceOf();
		// When nextIsOptional reports true, caPubs counts as absent and is cleared, so
		// certificates from an earlier decode do not linger.
		if (dec.nextIsOptional(ASN1Tag.makeExplicitTag(1))) { // skip 1) caPubs
			caPubs.clear();
		} else {
			int capid = dec.decodeExplicit(ASN1Tag.makeContextTag(1));
			caPubs.decode(dec);
			dec.endOf(capid);
		}
		// The responses are cleared before reading so that a reused message does not gather
		// responses from several decodes.
		resps.removeAllElements();
		int repid = dec.decodeSequenceOf();
		while (dec.endOf(repid) == false) {
			CertResponse p = new CertResponse();
			p.decode(dec);
			resps.addElement(p);
		}
		dec.endOf(id);
	}
}
