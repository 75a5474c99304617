/*
 * Identifies a certificate by its issuer Name and serial number. set fills both from an
 * X509Certificate, and encode and decode carry them as a two-element SEQUENCE.
 */
package com.lordara.asn1.useful;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.DERDecoder;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

/**
 * IssuerAndSerialNumber ::= SEQUENCE { issuer Name, serialNumber INTEGER }
 */
public class IssuerAndSerialNumber extends ASN1Object {

	private Name issuer = new Name();
	private BigInteger serial;

	public IssuerAndSerialNumber() {
	}

	/**
	 * Takes the issuer, as it is encoded, and the serial number of a certificate.
	 */
	public void set(X509Certificate cert) throws ASN1Exception {
		modified = true;
		// Decoding the issuer's own encoding keeps each attribute value's encoding as the
		// certificate has it, instead of rebuilding it from a string.
		issuer.decode(new DERDecoder(cert.getIssuerX500Principal().getEncoded()));
		serial = cert.getSerialNumber();
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int id = enc.encodeSequence();
		issuer.encode(enc);
		enc.encodeInteger(serial);
		enc.endOf(id);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int id = dec.decodeSequence();
		issuer.decode(dec);
		serial = dec.decodeInteger();
		dec.endOf(id);
		modified = true;
	}
}
