package com.lordara.x509;

import com.lordara.asn1.useful.Name;
import com.lordara.x509.extensions.SubjectAltName;

import java.security.cert.CertificateException;

/**
 * Something that names a subject, by DN and by alternative names.
 */
public interface X509SubjectName {

	/**
	 * Both accessors declare CertificateException for a name that cannot be produced.
	 */
	public Name getSubjectName() throws CertificateException;

	public SubjectAltName getSubjectAltName() throws CertificateException;
}
