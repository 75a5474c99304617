/*
 * Keeps an ordered list of X509Certificate objects and encodes or decodes it as a SEQUENCE OF
 * Certificate. Encoding writes each certificate's own DER bytes. Decoding clears the list, then
 * lets an X509CertImpl read each element straight from the shared decoder.
 */
package com.lordara.x509;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

/**
 * SEQUENCE OF Certificate; decoded certificates are X509CertImpl.
 */
public class Certificates implements ASN1Type {

	private Vector certs = new Vector();

	public Certificates() {
	}

	public int size() {
		return certs.size();
	}

	public void clear() {
		certs.removeAllElements();
	}

	/**
	 * The enumeration runs over the live vector, so an add or clear during a walk changes what it
	 * sees.
	 */
	public Enumeration elements() {
		return certs.elements();
	}

	public X509Certificate elementAt(int i) {
		return (X509Certificate) certs.elementAt(i);
	}

	public void add(X509Certificate cert) {
		certs.addElement(cert);
	}

	public X509Certificate[] getCertificates() {
		// The array is new, so changing it leaves the list alone, but its elements are the stored
		// certificate objects.
		X509Certificate[] list = new X509Certificate[certs.size()];
		certs.copyInto(list);
		return list;
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int id = enc.encodeSequenceOf();
		try {
			for (int i = 0; i < certs.size(); i++)
				enc.encodeAny(elementAt(i).getEncoded());
		} catch (CertificateEncodingException e) {
			throw new ASN1Exception(e);
		}
		enc.endOf(id);
	}

	/**
	 * Replaces the contents with the certificates read.
	 */
	public void decode(ASN1Decoder dec) throws ASN1Exception {
		certs.removeAllElements();
		int id = dec.decodeSequenceOf();
		while (!dec.endOf(id)) {
			X509CertImpl cert = new X509CertImpl();
			cert.decode(dec);
			certs.addElement(cert);
		}
	}
}
