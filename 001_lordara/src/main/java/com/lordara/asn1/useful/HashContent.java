package com.lordara.asn1.useful;

import com.lordara.asn1.ASN1BitString;
import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;

import java.security.SecureRandom;

/**
 * The KISA HashContent ::= SEQUENCE { idn PrintableString, randomNum BIT STRING }: an identity
 * number and the random value that hides it in a VID.
 */
public class HashContent extends ASN1Object {

	private String idn;
	private byte[] random;

	public HashContent() {
	}

	/**
	 * Constructs the content for an identity number, with a new 20-byte random value.
	 */
	public HashContent(String idn) {
		this.idn = idn;
		// 20 fresh random bytes per instance, so equal identity numbers give different contents.
		random = new byte[20];
		new SecureRandom().nextBytes(random);
	}

	public byte[] getRandom() {
		// The internal array is returned, not a copy.
		return random;
	}

	public String getIdn() {
		return idn;
	}

	public void setIdn(String idn) {
		modified = true;
		this.idn = idn;
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int id = enc.encodeSequence();
		enc.encodePrintableString(idn);
		// 0 unused bits: the whole byte array is the bit string.
		enc.encodeBitString(new ASN1BitString(0, getRandom()));
		enc.endOf(id);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int id = dec.decodeSequence();
		idn = dec.decodePrintableString();
		random = dec.decodeBitString().getAsByteArray();
		dec.endOf(id);
		modified = true;
	}
}
