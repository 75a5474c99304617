/*
 * Carries one X.509 CRL as general info content, either wrapping a given CRL object or parsing one
 * from bytes. getEncoded hands back the CRL's own encoding.
 */
package com.lordara.pkix.cmp.info;

import com.lordara.x509.X509CRLImpl;

import java.security.cert.CRLException;
import java.security.cert.X509CRL;

/**
 * Current CRL
 *
 */
public final class CurrentCRL implements InfoTypeAndValueContent {
	
	public static final String OID = "1.3.6.1.5.5.7.4.6";

	private X509CRL crl;
	
	//////////////////////////////////////////////////////////////////////
	// Constructors
	//////////////////////////////////////////////////////////////////////
	
	public CurrentCRL(X509CRL crl) {
		// Stored by reference, so getCRL returns this same object.
		this.crl = crl;
	}
	
	public CurrentCRL(byte[] data) throws CRLException {
		crl = new X509CRLImpl(data);
	}
	
	public String getOID() {
		return OID;
	}
	
	public byte[] getEncoded() {
		try {
			// Any exception from the CRL's encoding turns into a null result.
			return crl.getEncoded();
		} catch (Exception e) {
			return null;
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	// Public Methods
	//////////////////////////////////////////////////////////////////////
	
	public X509CRL getCRL() {
		return crl;
	}
}
