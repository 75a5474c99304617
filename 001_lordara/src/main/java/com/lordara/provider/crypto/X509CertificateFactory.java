/*
 * Turns a stream into DER byte arrays with readAll, then builds one X509CertImpl or X509CRLImpl
 * per array, and readOne adds the rule that the single-object calls must find exactly one. Each
 * call reads the stream to its end. Failures while reading, decoding base64 or parsing DER come
 * out as CertificateException, which the CRL methods turn into a CRLException with the same
 * message.
 */
package com.lordara.provider.crypto;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.DERDecoder;
import com.lordara.pki.util.Base64Util;
import com.lordara.x509.X509CRLImpl;
import com.lordara.x509.X509CertImpl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The X.509 CertificateFactory of the Lordara provider: it reads DER or PEM and gives
 * X509CertImpl and X509CRLImpl objects.
 */
public class X509CertificateFactory extends CertificateFactorySpi {

	public Certificate engineGenerateCertificate(InputStream in) throws CertificateException {
		return new X509CertImpl(readOne(in));
	}

	public Collection engineGenerateCertificates(InputStream in) throws CertificateException {
		List certs = new ArrayList();
		List ders = readAll(in);
		for (int i = 0; i < ders.size(); i++)
			certs.add(new X509CertImpl((byte[]) ders.get(i)));
		return certs;
	}

	public CRL engineGenerateCRL(InputStream in) throws CRLException {
		try {
			return new X509CRLImpl(readOne(in));
		} catch (CertificateException e) {
			throw new CRLException(e.getMessage());
		}
	}

	public Collection engineGenerateCRLs(InputStream in) throws CRLException {
		List crls = new ArrayList();
		try {
			List ders = readAll(in);
			for (int i = 0; i < ders.size(); i++)
				crls.add(new X509CRLImpl((byte[]) ders.get(i)));
		} catch (CertificateException e) {
			throw new CRLException(e.getMessage());
		}
		return crls;
	}

	private static byte[] readOne(InputStream in) throws CertificateException {
		List ders = readAll(in);
		// Empty input fails with "found 0", and two concatenated certificates fail with "found 2"
		// instead of giving the first.
		if (ders.size() != 1)
			throw new CertificateException("Expected one encoded object, found " + ders.size());
		return (byte[]) ders.get(0);
	}

	/**
	 * Reads the rest of the stream: PEM blocks, or concatenated DER objects.
	 */
	private static List readAll(InputStream in) throws CertificateException {
		List ders = new ArrayList();
		try {
			byte[] data = in.readAllBytes();
			// ISO-8859-1 maps each byte to exactly one char, so string offsets match byte offsets
			// and binary DER is not altered by the PEM test.
			String text = new String(data, StandardCharsets.ISO_8859_1);
			if (text.trim().startsWith("-----BEGIN")) {
				for (int begin = text.indexOf("-----BEGIN"); begin >= 0; begin = text.indexOf("-----BEGIN", begin + 1)) {
					// The base64 body starts at the newline that ends the BEGIN line and runs to
					// the next END marker; a block with no newline after BEGIN, or no END after
					// that newline, is rejected.
					int body = text.indexOf('\n', begin);
					int end = text.indexOf("-----END", begin);
					if (body < 0 || end < body)
						throw new CertificateException("Unterminated PEM block");
					ders.add(Base64Util.decode(text.substring(body, end).getBytes(StandardCharsets.ISO_8859_1)));
				}
				return ders;
			}
			// Without a PEM header the bytes are taken as DER objects placed back to back, and
			// each is taken whole while peekNextTag returns a nonzero tag.
			DERDecoder dec = new DERDecoder(data);
			while (dec.peekNextTag() != 0)
				ders.add(dec.decodeAnyAsByteArray());
			return ders;
		} catch (IOException | ASN1Exception | IllegalArgumentException e) {
			throw new CertificateException(e.getMessage());
		}
	}
}
