/*
 * Encodes and decodes a CMP revocation request as a bare SEQUENCE OF RevDetails, in the order
 * added or read; encode writes whatever the list holds, including none.
 */
package com.lordara.pkix.cmp;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;

import java.util.Vector;

/**
 * RevReqContent is an ASN.1 data structure representing
 * <code>RevReqContent ::= SEQUENCE OF RevDetails</code> in the CMP specification.
 */
public class RevReqContent implements ASN1Type {

	private Vector details = new Vector(1);

	public RevReqContent() {
	}

	public void add(RevDetails detail) {
		details.addElement(detail);
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int id = enc.encodeSequenceOf();
		for (int i = 0; i < details.size(); i++)
			((RevDetails) details.elementAt(i)).encode(enc);
		enc.endOf(id);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int id = dec.decodeSequenceOf();
		// Clearing first makes a repeated decode replace, not append to, the earlier details.
		details.removeAllElements();
		while (!dec.endOf(id)) {
			RevDetails detail = new RevDetails();
			detail.decode(dec);
			details.addElement(detail);
		}
	}
}
