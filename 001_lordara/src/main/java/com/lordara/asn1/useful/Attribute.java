package com.lordara.asn1.useful;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;

import java.util.Vector;

/**
 * Attribute ::= SEQUENCE { type OBJECT IDENTIFIER, values SET OF ANY }
 */
public class Attribute extends ASN1Object {

	/**
	 * The attribute type; decode replaces it with the OID it reads.
	 */
	private ASN1OID type;

	/**
	 * The complete encoding of each value.
	 */
	private Vector values = new Vector(1);

	public Attribute() {
		type = new ASN1OID();
	}

	public Attribute(String oid) {
		type = new ASN1OID(oid);
	}

	/**
	 * Appends a value given as its complete encoding.
	 */
	public void add(byte[] derValue) {
		// The array is stored as given, not copied, and must be one complete encoding.
		modified = true;
		values.addElement(derValue);
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int id = enc.encodeSequence();
		enc.encodeObjectIdentifier(type);
		// Values are written sorted by their encodings, so the order of add calls is not kept.
		Name.encodeSet(enc, values);
		enc.endOf(id);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int id = dec.decodeSequence();
		type = dec.decodeObjectIdentifier();
		// Decoding replaces every value added before.
		values = Name.decodeSet(dec);
		dec.endOf(id);
		modified = true;
	}
}
