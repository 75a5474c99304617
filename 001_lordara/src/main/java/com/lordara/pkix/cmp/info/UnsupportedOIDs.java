/*
 * Keeps an ordered list of OIDs and moves it to and from a DER SEQUENCE of OBJECT IDENTIFIERs. add
 * keeps entries unique, decode replaces the whole list, and getEncoded encodes the current list on
 * every call.
 */
package com.lordara.pkix.cmp.info;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;

import java.util.Vector;

/**
 * Unsupported Object Identifiers
 *
 */
public final class UnsupportedOIDs implements InfoTypeAndValueContent {

	public static final String OID = "1.3.6.1.5.5.7.4.7";
	/**
	 * Holds ASN1OID elements in insertion or decoding order.
	 */
	private Vector oids;

    //////////////////////////////////////////////////////////////////////
    // Constructors
    //////////////////////////////////////////////////////////////////////

	public UnsupportedOIDs() {
		oids = new Vector(4);
	}

    public UnsupportedOIDs(byte[] data) throws ASN1Exception {
		oids = new Vector(4);
		DERDecoder dec = new DERDecoder(data);
		decode(dec);
	}

	public String getOID() {
		return OID;
	}

    //////////////////////////////////////////////////////////////////////
    // Public Methods
    //////////////////////////////////////////////////////////////////////

	public void add(String oid) {
		// The string form is parsed by the ASN1OID constructor before the duplicate check.
		add(new ASN1OID(oid));
	}

	public void add(ASN1OID oid) {
		// Linear scan using equals: an OID already present is not added again.
		for (int i=0; i<oids.size(); i++) {
			ASN1OID o = (ASN1OID)oids.elementAt(i);
			if (o.equals(oid)) 
				return;
		}
		oids.addElement(oid);
	}

	public int size() {
		return oids.size();
	}

	public void clear() {
		oids.removeAllElements();
	}

	public ASN1OID get(int i) {
		// An index outside 0 to size()-1 throws ArrayIndexOutOfBoundsException from Vector.
		return (ASN1OID)oids.elementAt(i);
	}

	public byte[] getEncoded() {
		try {
			DEREncoder enc = new DEREncoder();
			encode(enc);
			return enc.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		// Cleared first, so the result holds only the decoded OIDs. Duplicates in the input are
		// kept, since add is bypassed.
		oids.removeAllElements();
		int seq = dec.decodeSequence();
		while (!dec.endOf(seq)) {
			oids.addElement(dec.decodeObjectIdentifier());
		}
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int seq = enc.encodeSequence();
		for (int i=0; i<oids.size(); i++) {
			// Written in list order; an empty list gives a SEQUENCE with no elements.
			enc.encodeObjectIdentifier((ASN1OID)oids.elementAt(i));
		}
		enc.endOf(seq);
	}
}
