/*
 * Keeps an ordered list of AttributeTypeAndValue entries and encodes it as a SEQUENCE OF, writing
 * each entry's own encoding in insertion order. The public add methods always append, so the same
 * OID can appear more than once, while the protected add(AttributeTypeAndValue) replaces the first
 * entry with an equal OID string. Lookup accepts a dotted OID or a name resolved through
 * OIDDictionary, and returns the value bytes of the first match, or null.
 */
package com.lordara.pkix.cmp.crmf;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.OIDDictionary;

import java.util.Enumeration;
import java.util.Vector;

public class AttributeTypeAndValueList implements ASN1Type
{
	private Vector ctls;

	public AttributeTypeAndValueList() {
		ctls = new Vector(4);
	}

	public void add(ASN1OID oid, String val) throws ASN1Exception {		
		ctls.addElement(new AttributeTypeAndValue(oid, val));
	}

	public void add(ASN1OID oid, byte[] val) {		
		ctls.addElement(new AttributeTypeAndValue(oid, val));	
	}

	protected void add(ASN1OID oid, AttributeTypeAndValueContent ctl)
		throws ASN1Exception {		
		ctls.addElement(new AttributeTypeAndValue(oid, ctl.getEncoded()));
	}

	/**
	 * A replaced entry keeps its position: with entries for OIDs A and B, adding a new entry for B
	 * leaves the order A, B' and the size at 2.
	 */
	protected void add(AttributeTypeAndValue ctl) {
		String oid = ctl.getTypeOID();
		AttributeTypeAndValue ctl2;

		for(int i = 0; i < ctls.size(); i++) {
			ctl2 = (AttributeTypeAndValue)ctls.elementAt(i);
			if(oid.equals(ctl2.getTypeOID())) {
				ctls.setElementAt(ctl, i);
				return;
			}
		}

		ctls.addElement(ctl);
	}

	public int size() {
		return ctls.size();
	}

	public Enumeration elements() {
		return ctls.elements();
	}

	public void clear() {
		ctls.removeAllElements();
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int id = enc.encodeSequenceOf();
		AttributeTypeAndValue ctl;
		for(int i = 0; i < ctls.size(); i++) {
			ctl = (AttributeTypeAndValue)ctls.elementAt(i);
			enc.encodeAny(ctl.getEncoded());
		}
		enc.endOf(id);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		// Emptied first so decoding replaces the contents instead of appending to them.
		ctls.removeAllElements();
		int id = dec.decodeSequenceOf();
		AttributeTypeAndValue ctl;
		while(!dec.endOf(id)) {
			ctl = new AttributeTypeAndValue();
			ctl.decode(dec);
			ctls.addElement(ctl);
		}
	}

	public byte[] getAttributeTypeAndValue(ASN1OID oid) {
		return getAttributeTypeAndValue(oid.get());
	}

	/**
	 * A string that ASN1OID.isOID rejects is treated as a name; an unknown name returns null
	 * without scanning the list.
	 */
	public byte[] getAttributeTypeAndValue(String oid) {
		String id = oid;
		if(!ASN1OID.isOID(id)) {
			id = OIDDictionary.getOIDbyName(oid);
			if(id == null)
				return null;
		}
		Enumeration e = ctls.elements();
		AttributeTypeAndValue ctl;
		while(e.hasMoreElements()) {
			ctl = (AttributeTypeAndValue)e.nextElement();
			if(id.equals(ctl.getTypeOID()))
				return ctl.getValueAsByteArray();
		}
		return null;
	}
}
