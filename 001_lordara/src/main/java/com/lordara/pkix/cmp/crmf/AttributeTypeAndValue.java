/*
 * Holds one CRMF attribute as an object identifier paired with a value of any ASN.1 type, encoded
 * as a SEQUENCE of the OID followed by the value written as an ANY. Constructors and setters take
 * the value as raw bytes, as a string, or as an ASN.1 object that is DER-encoded first. Every
 * constructor except the empty one, and every setter, sets the inherited modified flag, so code
 * that caches an encoding can tell it must rebuild. decode replaces both fields with newly decoded
 * objects instead of filling the existing ones.
 */
package com.lordara.pkix.cmp.crmf;

import com.lordara.asn1.ASN1Any;
import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.ASN1Object;

public class AttributeTypeAndValue extends ASN1Object
{
	private ASN1OID type;
	private ASN1Any value;
	
	public AttributeTypeAndValue() {
		type = new ASN1OID();
		value = new ASN1Any();
	}
	public AttributeTypeAndValue(ASN1OID aType, AttributeTypeAndValueContent aValue)
		throws ASN1Exception {
			
		type = new ASN1OID();
		type.set(aType);
		
		value = new ASN1Any();		
		value.setValue(aValue.getEncoded());
		
		modified = true;
	}	

	public AttributeTypeAndValue(ASN1OID aType, byte[] aValue) {
		type = new ASN1OID();
		type.set(aType);
		
		value = new ASN1Any();		
		value.setValue(aValue);

		modified = true;
	}

	public AttributeTypeAndValue(ASN1OID aType, String aValue)
		throws ASN1Exception {
		type = new ASN1OID();
		type.set(aType);
		
		value = new ASN1Any();
		value.setString(aValue);

		modified = true;
	}

	public void setType(ASN1OID id) {
		modified = true;
		type.set(id);
	}
	public void setType(String id) {
		modified = true;
		type.set(id);
	}

	public void setValue(byte[] v) {
		modified = true;
		value.setValue(v);
	}
	/**
	 * The object is encoded once, here, and only the resulting bytes are stored, so later changes
	 * to t are not reflected until setValue is called again.
	 */
	public void setValue(ASN1Type t) throws ASN1Exception {
		modified = true;
		DEREncoder enc = new DEREncoder();
		t.encode(enc);
		value.setValue(enc.toByteArray());
	}
	
	public void setValue(String v) throws ASN1Exception {
		modified = true;
		value.setString(v);
	}

	/**
	 * The int parameter named type hides the type field; it is passed to setString, and the OID is
	 * left unchanged.
	 */
	public void setValue(String v, int type) throws ASN1Exception {
		modified = true;
		value.setString(v, type);
	}

	public ASN1OID getType() {
		return type;
	}

	public String getTypeOID() {
		return type.get();
	}

	public String getTypeName() {
		return type.getName();
	}

	public byte[] getValueAsByteArray() {
		return value.getValue();
	}

	public String getValueAsString() throws ASN1Exception {
		return value.getValueAsString();
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int id = enc.encodeSequence();
		enc.encodeObjectIdentifier(type);
		enc.encodeAny(value);
		enc.endOf(id);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int id = dec.decodeSequence();
		type = dec.decodeObjectIdentifier();
		value = dec.decodeAny();
		dec.endOf(id);
	}
}
