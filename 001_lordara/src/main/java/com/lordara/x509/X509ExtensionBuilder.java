package com.lordara.x509;

import com.lordara.asn1.useful.Extension;
import com.lordara.x509.extensions.SubjectAltName;
import com.lordara.x509.extensions.SubjectKeyIdentifier;

/**
 * Turns a generic Extension into the class that knows it, for its readable form.
 */
public class X509ExtensionBuilder {

	public X509ExtensionBuilder() {
	}

	/**
	 * Returns the SubjectKeyIdentifier or SubjectAltName of the extension, or the extension itself
	 * for other OIDs or a value that does not parse.
	 */
	public Extension build(Extension ext) {
		// Any exception while parsing falls through to returning ext, so printing a certificate
		// never fails on a bad value.
		try {
			if (ext.getOID().equals(SubjectKeyIdentifier.OID))
				return new SubjectKeyIdentifier(ext.getExtValue());
			if (ext.getOID().equals(SubjectAltName.OID))
				return new SubjectAltName(ext.getExtValue());
		} catch (Exception e) {
		}
		return ext;
	}
}
