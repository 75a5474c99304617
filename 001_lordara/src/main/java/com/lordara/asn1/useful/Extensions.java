/*
 * Keeps Extension objects in one Vector in insertion order. Encode writes them as a SEQUENCE OF in
 * that order, and decode refills the Vector from one. getExtensionValue finds the extension
 * through getExtension and returns its extnValue in encoded form.
 */
package com.lordara.asn1.useful;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;

import java.util.Vector;

/**
 * Extensions ::= SEQUENCE OF Extension
 */
public class Extensions extends ASN1Object {

	private Vector extensions = new Vector();

	public Extensions() {
	}

	public void add(Extension e) {
		modified = true;
		extensions.addElement(e);
	}

	public void clear() {
		modified = true;
		extensions.removeAllElements();
	}

	public int size() {
		return extensions.size();
	}

	public Extension elementAt(int i) {
		return (Extension) extensions.elementAt(i);
	}

	/**
	 * Returns the extension with the given OID, or null.
	 */
	public Extension getExtension(String oid) {
		for (int i = 0; i < extensions.size(); i++) {
			// The scan returns the first match, so with duplicate OIDs only the earliest one is
			// ever found; an OID that is absent gives null after a full pass.
			if (elementAt(i).getOID().equals(oid))
				return elementAt(i);
		}
		return null;
	}

	/**
	 * Returns the encoded extnValue OCTET STRING of the extension with the given OID, or null.
	 */
	public byte[] getExtensionValue(String oid) {
		Extension e = getExtension(oid);
		return (e == null) ? null : e.getExtValue();
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int id = enc.encodeSequenceOf();
		for (int i = 0; i < extensions.size(); i++)
			elementAt(i).encode(enc);
		enc.endOf(id);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		modified = true;
		// Clearing first makes decode replace the list rather than append to extensions added
		// earlier.
		extensions.removeAllElements();
		int id = dec.decodeSequenceOf();
		while (!dec.endOf(id)) {
			Extension e = new Extension();
			e.decode(dec);
			extensions.addElement(e);
		}
	}
}
