/*
 * Carries one X.509 certificate as the content of a general info entry. It is either built from a
 * certificate object or parsed from its encoded bytes.
 */
package com.lordara.pkix.cmp.info;

import com.lordara.x509.X509CertImpl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * CA Protocol Encryption Certificate
 *
 */
public final class CAProtEncCert implements InfoTypeAndValueContent {
	
	public static final String OID = "1.3.6.1.5.5.7.4.1";
	
	private X509Certificate cert;
	
	//////////////////////////////////////////////////////////////////////
	// Constructors
	//////////////////////////////////////////////////////////////////////
	
	public CAProtEncCert(X509Certificate crt) {
		cert = crt;
	}
	
	public CAProtEncCert(byte[] data) throws CertificateException {
		// A parse failure surfaces as the CertificateException thrown by X509CertImpl.
		cert = new X509CertImpl(data);
	}
	
	public String getOID() {
		return OID;
	}
	
	/**
	 * Gives the certificate's own encoding, or null when encoding throws any exception.
	 */
	public byte[] getEncoded() {
		try {
			return cert.getEncoded();
		} catch (Exception e) {
			return null;
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	// Public Methods
	//////////////////////////////////////////////////////////////////////
	
	public X509Certificate getCertificate() {
		return cert;
	}
}
