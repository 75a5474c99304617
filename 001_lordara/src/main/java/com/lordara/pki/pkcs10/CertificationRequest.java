/*
 * Decode copies the whole next element as raw bytes without parsing any field, and encode writes
 * those bytes back unchanged; der stays null until decode runs.
 */
package com.lordara.pki.pkcs10;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.useful.ASN1Object;

/**
 * A PKCS#10 CertificationRequest, held as its encoding.
 */
public class CertificationRequest extends ASN1Object {

	private byte[] der;

	public CertificationRequest() {
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		enc.encodeAny(der);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		der = dec.decodeAnyAsByteArray();
		modified = true;
	}
}
