package com.lordara.pkix.cmp;

import com.lordara.asn1.ASN1Any;
import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.useful.ASN1Object;
import com.lordara.pkix.cmp.info.InfoTypeAndValueContent;

/**
 * GeneralMessage 에 들어갈 InfoTypeAndValue 객체를 정의하고 있다.<br>
 *
 * <pre>
 * GenMsgContent ::= SEQUENCE OF InfoTypeAndValue
 * InfoTypeAndValue ::= SEQUENCE {
 *   infoType   OBJECT IDENTIFIER,
 *   infoValue  ANY DEFINED BY infoType OPTIONAL
 * }
 * </pre>
 */

public class InfoTypeAndValue extends  ASN1Object {
	/**
	 * A null value means infoValue is absent. The type-only constructors set it to null so that
	 * encode omits the field.
	 */
	private ASN1OID   type = new ASN1OID();
	private ASN1Any   value = new ASN1Any();

	public InfoTypeAndValue() {}
	public InfoTypeAndValue(String type) { this( new ASN1OID( type ) ); }
	public InfoTypeAndValue(ASN1OID type) {
		this.type = new ASN1OID();
		this.value = null;
		this.type.set(type);
		modified = true;
	}
	public InfoTypeAndValue(InfoTypeAndValueContent msg) {
		this( msg.getOID(), msg.getEncoded() );
	}
	public InfoTypeAndValue(String type, byte[] value) {
		this( new ASN1OID( type ), value );
	}
	public InfoTypeAndValue(String type, String value) throws ASN1Exception {
		this( new ASN1OID( type ), value );
	}
	public InfoTypeAndValue(ASN1OID type, byte[] value) {
		this.type.set(type);
		// The value is cleared first, so a null array leaves infoValue absent and a non-null one
		// gets a fresh ASN1Any.
		this.value = null;
		setValue(value);
		modified = true;
	}
	public InfoTypeAndValue(ASN1OID type, String val) throws ASN1Exception {
		this.type.set(type);
		value.setString( val );
		modified = true;
	}

	/**
	 * infoType 을 설정한다.
	 * @param id type OID
	 */
	public void setType(ASN1OID id ) { modified = true; type.set( id ); }
	/**
	 * infoType 을 설정한다.
	 * @param id type OID
	 */
	public void setType(String id ) {  modified = true; type.set( id ); }
	/**
	 * infoValue 을 설정한다.
	 * @param msg contents
	 */
	public void setValue(InfoTypeAndValueContent msg) {
		setValue( msg.getEncoded() );
	}
	/**
	 * infoValue 을 설정한다.
	 * @param v contents
	 */
	public void setValue(byte[] v) {
		modified = true;
		// Null clears the value, so encode then writes only infoType.
		if ( v == null ) {
		  value = null;
		} else {
		  if ( value == null ) value = new ASN1Any();
		  value.setValue(v);
		}
	}
	/**
	 * infoValue 을 설정한다.
	 * @param v contents
	 */
	public void setValue(String v) throws ASN1Exception {
		modified = true;
		if ( v == null ) {
			value = null;
		} else {
			if ( value == null ) value = new ASN1Any();
			value.setString( v );
		}
	}
	/**
	 * infoType 을 반환한다.
	 * @return type OID
	  */
	public String getType() { return type.get(); }
	public ASN1OID getTypeID() { return type; }
	public String getTypeName() { return type.getName(); }
	/**
	 * value를 byte[] 형태로 반환한다.
	 * @return infoValue
	 */
	public byte[] getValueAsByteArray() {
	  // Returns null when infoValue is absent.
	  if ( value == null ) return null;
	  return value.getValue();
	}

	/**
	 * value를 String 형태로 반환한다.
	 * @return infoValue
	 */
	public String getValueAsString() throws ASN1Exception {
	  if ( value == null ) return null;
	  return value.getValueAsString();
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int id = enc.encodeSequence();
		enc.encodeObjectIdentifier(type);
		// infoValue is OPTIONAL and is left out entirely when null.
		if (value != null) {
			enc.encodeAny(value);
		}
		enc.endOf(id);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
	    int id = dec.decodeSequence();
	    // The decoder's OID replaces the existing type object. A value is read only if the
	    // sequence has more content.
	    type = dec.decodeObjectIdentifier();
	    if ( !dec.endOf( id ) ) {
	    	value = dec.decodeAny();
	    	// This endOf closes the sequence after the value has been read.
	    	dec.endOf( id );
	    }
	}
}
