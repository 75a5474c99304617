/*
 * Encodes and decodes a SEQUENCE OF CRLs. encode writes each stored X509CRL's DER as it is. decode
 * clears the list, then parses each element into an X509CRLImpl and turns CRL parse failures into
 * ASN1Exception.
 */
package com.lordara.x509;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;

import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.util.Vector;

/**
 * SEQUENCE OF CertificateList; decoded CRLs are X509CRLImpl.
 */
public class CRLs implements ASN1Type {

	private Vector crls = new Vector();

	public CRLs() {
	}

	public void clear() {
		crls.removeAllElements();
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int id = enc.encodeSequenceOf();
		try {
			for (int i = 0; i < crls.size(); i++)
				enc.encodeAny(((X509CRL) crls.elementAt(i)).getEncoded());
		} catch (CRLException e) {
			throw new ASN1Exception(e);
		}
		enc.endOf(id);
	}

	/**
	 * Replaces the contents with the CRLs read.
	 */
	public void decode(ASN1Decoder dec) throws ASN1Exception {
		// Clearing first makes decode replace the contents; if parsing fails midway, the CRLs read
		// so far stay in the list.
		crls.removeAllElements();
		int id = dec.decodeSequenceOf();
		try {
			while (!dec.endOf(id))
				crls.addElement(new X509CRLImpl(dec.decodeAnyAsByteArray()));
		} catch (CRLException e) {
			throw new ASN1Exception(e);
		}
	}
}
