/*
 * Keeps CertStatus entries in insertion order and writes or reads them as an ASN.1 SEQUENCE OF.
 * decode empties the list before reading, so a reused instance holds only the decoded entries.
 */
package com.lordara.pkix.cmp;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;

import java.util.Enumeration;
import java.util.Vector;

/**
 * CertConfirmContent is an ASN.1 data structure representing
 * <code>CertConfirmContent</code> definition in the CMP specification.
 * 
 */

public class CertConfirmContent implements ASN1Type {

	private Vector cfrms = new Vector(2);

	public CertConfirmContent() {
	}

	public void add(CertStatus stat) {
		cfrms.addElement(stat);
	}

	public int size() {
		return cfrms.size();
	}

	public void clear() {
		cfrms.removeAllElements();
	}

	public Enumeration elements() {
		return cfrms.elements();
	}

	/**
	 * An out-of-range index, such as -1 or size(), returns null instead of throwing.
	 */
	public CertStatus statusAt(int i) {
		if (i < 0 || i >= cfrms.size())
			return null;
		return (CertStatus) cfrms.elementAt(i);
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int id = enc.encodeSequenceOf();
		for (int j = 0; j < cfrms.size(); j++) {
			CertStatus status = (CertStatus) cfrms.elementAt(j);
			status.encode(enc);
		}
		enc.endOf(id);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int id = dec.decodeSequenceOf();
		cfrms.removeAllElements();
		CertStatus status = null;
		// The loop decodes one CertStatus per pass and stops once dec.endOf(id) returns true. An
		// empty SEQUENCE OF therefore leaves the list empty.
		while (dec.endOf(id) == false) {
			status = new CertStatus();
			status.decode(dec);
			cfrms.addElement(status);
		}
	}
}
