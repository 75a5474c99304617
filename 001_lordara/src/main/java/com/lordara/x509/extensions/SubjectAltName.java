/*
 * Decodes the SubjectAltName extension value into a list of GeneralName entries and prints them
 * one per line. The constructor strips the extnValue OCTET STRING, then decodes GeneralName
 * elements until the SEQUENCE OF ends. A malformed element throws ASN1Exception out of the
 * constructor, and the builder then falls back to the generic Extension.
 */
package com.lordara.x509.extensions;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.useful.Extension;
import com.lordara.asn1.useful.GeneralName;

import java.util.Vector;

/**
 * The SubjectAltName extension, 2.5.29.17: GeneralNames ::= SEQUENCE OF GeneralName
 */
public class SubjectAltName extends Extension {

	public static final String OID = "2.5.29.17";

	private Vector names = new Vector();

	/**
	 * Constructs the extension from its encoded extnValue OCTET STRING.
	 */
	public SubjectAltName(byte[] extValue) throws ASN1Exception {
		super(OID, false, extValue);
		DERDecoder dec = new DERDecoder(new DERDecoder(extValue).decodeOctetString());
		int id = dec.decodeSequenceOf();
		while (!dec.endOf(id)) {
			GeneralName name = new GeneralName();
			name.decode(dec);
			names.addElement(name);
		}
	}

	public void toString(StringBuffer buf, int indent) {
		indent(buf, indent).append("Subject Alternative Name :\n");
		for (int i = 0; i < names.size(); i++)
			indent(buf, indent + 1).append(names.elementAt(i)).append('\n');
	}
}
