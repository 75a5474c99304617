/*
 * Holds the certificate part of a CMP reply, which is either a plain certificate or an
 * EncryptedValue. It also holds an optional encrypted private key and optional publication info.
 * The field selected records which certificate form is in use: -1 before any is set or decoded, 0
 * for plain, 1 for encrypted. encode needs 0 or 1. Plain certificates are kept as X509CertImpl.
 * The decrypting getters pass the caller's private key to EncryptedValue. decode rebuilds all
 * parts and clears those absent from the input.
 */
package com.lordara.pkix.cmp;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.ASN1Type;
import com.lordara.pkix.cmp.crmf.EncryptedValue;
import com.lordara.pkix.cmp.crmf.control.PKIPublicationInfo;
import com.lordara.x509.X509CertImpl;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * CertifiedKeyPair represents <code>CertifiedKeyPair</code> ASN.1 structure
 * 
 */

public class CertifiedKeyPair implements ASN1Type {

	private X509Certificate cert;
	private EncryptedValue encCert;
	private EncryptedValue encPrivKey;
	private PKIPublicationInfo pubInfo;

	/**
	 * This value is also the explicit context tag number that encode writes for the certificate
	 * choice.
	 */
	private int selected = -1;
	// explicit context tags [0] and [1]
	private static int taglist[] = new int[] { 160, 161 };

	public CertifiedKeyPair() {
	}

	public EncryptedValue getEncryptedCert() {
		return encCert;
	}

	public EncryptedValue getEncryptedPrivKey() {
		return encPrivKey;
	}

	/**
	 * True once a form has been chosen and at least one of cert or encCert is non-null.
	 */
	public boolean hasCertificate() {
		if (selected < 0 || (cert == null && encCert == null))
			return false;
		else
			return true;
	}

	public boolean hasEncryptedCert() {
		if (selected == 1 && encCert != null)
			return true;
		else
			return false;
	}

	public boolean hasPrivateKey() {
		if (encPrivKey == null)
			return false;
		else
			return true;
	}

	public boolean hasPublicationInfo() {
		if (pubInfo == null)
			return false;
		else
			return true;
	}

	/**
	 * Returns a value only when the plain form is selected, so after setEncryptedCert it gives
	 * null even if cert is still set.
	 */
	public X509CertImpl getCertificate() {
		if (selected != 0 || cert == null)
			return null;
		else
			return (X509CertImpl) cert;
	}

	public void setCertificate(X509Certificate cert) {
		// Only selected changes here; an existing encCert is kept. If the certificate is not an
		// X509CertImpl, it is re-parsed from its DER bytes, and a failure becomes
		// IllegalArgumentException.
		selected = 0;
		try {
			// kept as the library's own class, which the getters return
			this.cert = (cert instanceof X509CertImpl) ? cert : new X509CertImpl(cert.getEncoded());
		} catch (CertificateException e) {
			throw new IllegalArgumentException(e.toString());
		}
	}

	public void setEncryptedCert(X509Certificate certificate) throws Exception {
		setEncryptedCert(new ASN1OID("1.2.840.113549.3.7"), certificate);
	}

	/**
	 * The EncryptedValue object is reused. selected becomes 1 only after setCertificate returns,
	 * so an exception leaves the earlier choice in place.
	 */
	public void setEncryptedCert(ASN1OID keyOID, X509Certificate certificate) throws Exception {
		if (encCert == null)
			encCert = new EncryptedValue();
		encCert.setCertificate(keyOID, certificate);
		selected = 1;
	}

	/**
	 * A set cert is returned first whatever selected holds. A decrypted certificate is cached in
	 * cert, so later calls skip decryption, although the no-argument getCertificate still returns
	 * null while selected is 1.
	 */
	public X509CertImpl getCertificate(PrivateKey decKey) throws Exception {
		if (cert != null)
			return (X509CertImpl) cert;
		if (selected == 1 && encCert != null) {
			cert = encCert.getCertificate(decKey);
			return (X509CertImpl) cert;
		} else {
			return null;
		}
	}

	public void setPrivateKey(PublicKey pubKey, PrivateKey privKey) throws Exception {
		setPrivateKey(new ASN1OID("1.2.840.113549.3.7"), pubKey, privKey);
	}

	/**
	 * The EncryptedValue is reused, and the certificate choice in selected is not touched.
	 */
	public void setPrivateKey(ASN1OID algid, PublicKey pubKey, PrivateKey privKey) throws Exception {
		if (encPrivKey == null)
			encPrivKey = new EncryptedValue();
		encPrivKey.setPrivateKey(algid, pubKey, privKey);
	}

	public PrivateKey getPrivateKey(PrivateKey decKey) throws Exception {
		if (encPrivKey == null)
			return null;
		else
			return encPrivKey.getPrivateKey(decKey);
	}

	/*********************************************************************
	 * ASN1Type interface methods
	 ********************************************************************/

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		try {
			int id = enc.encodeSequence();
			// selected picks both the explicit tag, [0] or [1], and the branch of the switch
			// below.
			int exp = enc.encodeExplicit(ASN1Tag.makeContextTag(selected));
			switch (selected) {
			case 0:
				enc.encodeAny(cert.getEncoded());
				break;
			case 1:
				encCert.encode(enc);
				break;
			// Reached when no certificate form has been chosen, because selected is still -1.
			default:
				throw new ASN1Exception("Illegal state in CertifiedKeyPair");
			}
			enc.endOf(exp);
			if (encPrivKey != null) {
				// The private key and publication info reuse the tag numbers [0] and [1]. They are
				// told apart from the choice by their position after it.
				exp = enc.encodeExplicit(ASN1Tag.makeContextTag(0));
				encPrivKey.encode(enc);
				enc.endOf(exp);
			}
			if (pubInfo != null) {
				exp = enc.encodeExplicit(ASN1Tag.makeContextTag(1));
				pubInfo.encode(enc);
				enc.endOf(exp);
			}
			enc.endOf(id);
		} catch (CertificateEncodingException ex) {
			throw new ASN1Exception(ex);
		}
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int id = 0, choiceId = 0, exp = 0;
		id = dec.decodeSequence();
		// certificate or encryptedCert
		// 0: certificate, 1: encryptedCert
		exp = dec.decodeChoice(taglist);
		if (exp == 0)
			throw new ASN1Exception("Invalid CertifiedKeyPair");
		choiceId = dec.decodeExplicit(exp);
		// Each branch clears the other form, so cert and encCert stay consistent with selected
		// after a decode.
		if (exp == taglist[0]) {
			X509CertImpl crt = new X509CertImpl();
			crt.decode(dec);
			selected = 0;
			cert = crt;
			encCert = null;
		} else {
			if (encCert == null)
				encCert = new EncryptedValue();
			encCert.decode(dec);
			cert = null;
			selected = 1;
		}
		dec.endOf(choiceId);

		// privateKey (optional)
		if (dec.nextIsOptional(ASN1Tag.makeExplicitTag(0))) {
			encPrivKey = null;
		} else {
			exp = dec.decodeExplicit(ASN1Tag.makeContextTag(0));
			if (encPrivKey == null)
				encPrivKey = new EncryptedValue();
			encPrivKey.decode(dec);
			dec.endOf(exp);
		}
		// publicationInfo (optional)
		if (dec.nextIsOptional(ASN1Tag.makeExplicitTag(1))) {
			pubInfo = null;
		} else {
			exp = dec.decodeExplicit(ASN1Tag.makeContextTag(1));
			if (pubInfo == null)
				pubInfo = new PKIPublicationInfo();
			pubInfo.decode(dec);
			dec.endOf(exp);
		}
		dec.endOf(id);
	}
}
