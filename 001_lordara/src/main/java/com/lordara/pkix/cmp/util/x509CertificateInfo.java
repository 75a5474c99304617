/*
 * Static helpers for X.509 certificates: loading them from PEM text, DER bytes, streams or files
 * through the "Lordara" provider, turning them into Base64 text, cutting the body out of PEM
 * armour, reading the OCSP URI from the AuthorityInfoAccess extension, and checking a path against
 * trust anchors. The byte and file loaders both end in the InputStream overload. validate loads
 * each configured anchor through loadCertificateFromFile and treats a null result as an entry to
 * skip.
 */
package com.lordara.pkix.cmp.util;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.DERDecoder;
import com.lordara.pki.util.Base64Util;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchProviderException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class x509CertificateInfo
{
  /**
   * Definition of x509Certificate type.
   * When a certificate which is represented by PEM type is converted into binary format,
   * this value is used as flag.
   */
  public static final String PEM_BEGIN_CERTIFICATE = "-----BEGIN CERTIFICATE-----";
  public static final String PEM_END_CERTIFICATE = "-----END CERTIFICATE-----";
  private static String CERTIFICATE_POLICY_OID = "2.5.29.32";

  public static X509Certificate loadCertificate(String str) throws Exception
	{
		// Uses the platform default charset, which is enough for ASCII PEM text.
		return loadCertificate(str.getBytes());
	}

  /**
   * loadCertificate
   * @param buf
   * Binary or PEM data of certificate
   */
	public static X509Certificate loadCertificate(byte[] buf) throws Exception
	{
		// PEM is recognised only when the begin marker is the very first text; anything else goes
		// to the provider as DER.
		String certStr = new String(buf);
		X509Certificate x509Cert = null;
		if(certStr.startsWith(PEM_BEGIN_CERTIFICATE))
		{
		  // If the end marker is absent, indexOf gives -1 and substring throws
		  // StringIndexOutOfBoundsException, which is not caught here.
		  String pureCert = certStr.substring(PEM_BEGIN_CERTIFICATE.length(), certStr.indexOf(PEM_END_CERTIFICATE));
		  try
		  {
	      buf = Base64Util.decode(pureCert.getBytes());
	      ByteArrayInputStream bais = new ByteArrayInputStream(buf);
	      x509Cert = loadCertificate(bais);
		  }
		  catch(IOException ie)
		  {
		    throw new IOException("IOException : " + ie);
		  }
		}
		else
		{
	    try
	    {
	      ByteArrayInputStream strm = new ByteArrayInputStream(buf);
	      // Plain input is parsed as DER by the "Lordara" provider, which must be registered; any
	      // failure is wrapped in a generic Exception.
	      CertificateFactory cf = CertificateFactory.getInstance("X.509", "Lordara");
	      x509Cert = (X509Certificate)cf.generateCertificate(strm);
	    }
	    catch(Exception e)
	    {
	      throw new Exception(e);
	    }
		}
		return x509Cert;
	}

	public static X509Certificate loadCertificateFromFile(String certPath)
	    throws Exception
	  {
	    X509Certificate x509 = null;
	    FileInputStream fis = null;

	    if (certPath == null) {
	      throw new Exception("certPath is null");
	    }
	    // Any failure to open or parse the file is swallowed and null is returned; only a null
	    // path throws.
	    try {
	      fis = new FileInputStream(certPath);
	      x509 = loadCertificate(fis);
	    } catch (Exception e) {
	    } finally {
	      try {
	        if (fis != null)
	          fis.close();
	      } catch (Exception e) {
	      }
	    }
	    return x509;
	  }

  /**
   * The stream is read but not closed here, so closing stays with the caller. Both caught
   * exception types are rethrown as the same type with the original text prefixed.
   */
  public static X509Certificate loadCertificate(InputStream inputStream) throws Exception
	{
		CertificateFactory certfactory = null;
		X509Certificate x509cert = null;
		try
		{
			certfactory = CertificateFactory.getInstance("X.509", "Lordara");
			x509cert = (X509Certificate)certfactory.generateCertificate(inputStream);
		}
		catch(CertificateException e)
		{
		  throw new CertificateException("CertificateException : " + e.toString());
		}
		catch(NoSuchProviderException e)
		{
		  throw new NoSuchProviderException("NoSuchProviderException : " + e.toString());
		}
		return x509cert;
	}

	public static String X509CertificateToStr(X509Certificate cert)
	throws IOException, CertificateEncodingException
	{
		// Encodes the DER form in Base64 and adds no PEM markers.
		return new String(Base64Util.encode(cert.getEncoded(), false));
	}

	public static String binraryCert(String pemCert) throws Exception {
	    String PEM_BEGIN_STR = "-----BEGIN CERTIFICATE-----";
	    String PEM_END_STR = "-----END CERTIFICATE-----";
	    String rawCert = null;

	    try {

	      // Both markers must be present, otherwise the input comes back unchanged. The cut starts
	      // at the begin marker's length counted from index 0, so the result is the Base64 body
	      // only when the input begins with that marker; it is not decoded.
	      if(pemCert.indexOf(PEM_BEGIN_STR) > -1 && pemCert.indexOf(PEM_END_STR) > -1){
	    	  rawCert = pemCert.substring(PEM_BEGIN_STR.length(), pemCert.indexOf(PEM_END_STR));
	      }else{
	    	  rawCert = pemCert;
	      }

	      return rawCert;
	    }
	    catch (Exception e)
	    {
	      throw new Exception("an error occurred during converting the PEM certificate into binary format.");
	    }
	}

	/**
	 * Returns the first OCSP responder URI (id-ad-ocsp) of the certificate's
	 * AuthorityInfoAccess extension, or null when it has none.
	 */
	public static String getAuthorityInfoAccess(X509Certificate cert)
	{
		byte[] ext = cert.getExtensionValue("1.3.6.1.5.5.7.1.1");
		if (ext == null)
			return null;
		try
		{
			// The extension value is an OCTET STRING that wraps the DER of the access description
			// sequence, so it is decoded twice.
			DERDecoder dec = new DERDecoder(new DERDecoder(ext).decodeOctetString());
			int seq = dec.decodeSequenceOf();
			while (!dec.endOf(seq))
			{
				int ad = dec.decodeSequence();
				// 0x86: the uniformResourceIdentifier [6] of the accessLocation GeneralName
				if (dec.decodeObjectIdentifier().get().equals("1.3.6.1.5.5.7.48.1") && dec.peekNextTag() == 0x86)
				{
					dec.nextIsImplicit(0x86);
					return dec.decodePrintableString();
				}
				// For any other access method, or an OCSP entry whose location is not a URI, the
				// location is consumed so the loop moves on to the next description.
				dec.decodeAnyAsByteArray();
				dec.endOf(ad);
			}
		}
		catch (ASN1Exception e)
		{
		}
		// A decoding error falls through to here as well, so it gives the same null as no match.
		return null;
	}

	/**
	 * Validates the certificate's path (RFC 5280, revocation not checked) against the trusted CA
	 * certificates whose files the properties file propsFile lists, comma-separated, under the key
	 * category. Returns false when there is no such trust configuration.
	 */
	public static boolean validate(X509Certificate cert, String propsFile, String category)
	    throws Exception
	{
		if (propsFile == null || category == null || !new java.io.File(propsFile).exists())
			return false;
		Properties props = new Properties();
		FileInputStream fis = new FileInputStream(propsFile);
		try
		{
			props.load(fis);
		}
		finally
		{
			fis.close();
		}
		Set anchors = new HashSet();
		// A missing key yields one empty entry, which is skipped and leaves no anchors.
		String[] paths = props.getProperty(category, "").split(",");
		for (int i = 0; i < paths.length; i++)
		{
			X509Certificate ca = (paths[i].trim().length() == 0) ? null : loadCertificateFromFile(paths[i].trim());
			if (ca != null)
				anchors.add(new TrustAnchor(ca, null));
		}
		if (anchors.isEmpty())
			return false;
		PKIXParameters params = new PKIXParameters(anchors);
		params.setRevocationEnabled(false);
		try
		{
			// The path holds only this certificate, so any intermediate CA between it and the
			// anchors must itself be listed as an anchor. This uses the default X.509 factory
			// rather than the Lordara one. Errors other than a failed validation propagate to the
			// caller.
			CertPathValidator.getInstance("PKIX").validate(
			    CertificateFactory.getInstance("X.509").generateCertPath(Collections.singletonList(cert)), params);
			return true;
		}
		catch (CertPathValidatorException e)
		{
			return false;
		}
	}
}
