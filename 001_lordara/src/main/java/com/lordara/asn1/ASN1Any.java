package com.lordara.asn1;

import java.io.UnsupportedEncodingException;

/**
 * An ANY value, held as the complete encoding of one element.
 */
public class ASN1Any {

	private static final int UTF8_STRING = 12;

	private byte[] value;

	public ASN1Any() {
	}

	/**
	 * Stores the complete encoding of one element.
	 */
	public void setValue(byte[] tlv) {
		value = tlv;
	}

	/**
	 * Returns the stored encoding.
	 */
	public byte[] getValue() {
		return value;
	}

	/**
	 * Stores s as a UTF8String.
	 */
	public void setString(String s) throws ASN1Exception {
		setString(s, UTF8_STRING);
	}

	/**
	 * Stores s as a string of the given universal type, such as 12 UTF8String, 19
	 * PrintableString, 22 IA5String or 30 BMPString.
	 */
	public void setString(String s, int stringType) throws ASN1Exception {
		try {
			// charset throws for a non-string type before value is assigned, so a failed call
			// leaves the old value in place.
			value = DEREncoder.toTLV(stringType, s.getBytes(charset(stringType)));
		} catch (UnsupportedEncodingException e) {
			throw new ASN1Exception(e);
		}
	}

	/**
	 * Decodes the stored value as a string of any ASN.1 string type.
	 */
	public String getValueAsString() throws ASN1Exception {
		DERDecoder dec = new DERDecoder(value);
		// Any tag is accepted here, and the tag just read picks the charset, so a stored element
		// that is not a string type is rejected by charset.
		byte[] content = dec.decodeContent(-1);
		try {
			return new String(content, charset(dec.lastTag));
		} catch (UnsupportedEncodingException e) {
			throw new ASN1Exception(e);
		}
	}

	private static String charset(int stringType) throws ASN1Exception {
		switch (stringType) {
			case UTF8_STRING:
				return "UTF-8";
			case 18: // NumericString
			case 19: // PrintableString
			case 20: // TeletexString
			case 22: // IA5String
			// The two time types are accepted as well and read as Latin-1 text.
			case 23: // UTCTime
			case 24: // GeneralizedTime
			case 26: // VisibleString
				return "ISO-8859-1";
			case 28: // UniversalString
				return "UTF-32BE";
			case 30: // BMPString
				return "UTF-16BE";
			default:
				throw new ASN1Exception("Not a string type: " + stringType);
		}
	}
}
