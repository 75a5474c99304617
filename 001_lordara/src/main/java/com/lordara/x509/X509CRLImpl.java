/*
 * Parses a DER CertificateList once, in the constructor. The outer SEQUENCE gives the raw TBS
 * bytes, the signature algorithm and the signature bits; a second decoder then walks the TBS
 * fields into version, issuer, update times, revoked entries and extensions. Getters answer from
 * those fields, and verify hands the kept TBS bytes and signature to X509CertImpl.verify. Any
 * ASN1Exception while parsing becomes a CRLException, so a constructed object always has every
 * field parsed.
 */
package com.lordara.x509;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.Extensions;
import com.lordara.asn1.useful.Name;
import com.lordara.asn1.useful.Time;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An X.509 CRL parsed from DER; it keeps those bytes.
 */
public class X509CRLImpl extends X509CRL {

	private byte[] encoded;
	private byte[] tbs;
	private int version;
	private Name issuer = new Name();
	private Date thisUpdate;
	private Date nextUpdate;
	private Set revoked = new LinkedHashSet();
	private Extensions extensions = new Extensions();
	private AlgorithmID sigAlg = new AlgorithmID();
	private byte[] signature;

	/**
	 * Parses one DER CertificateList.
	 */
	public X509CRLImpl(byte[] der) throws CRLException {
		try {
			DERDecoder dec = new DERDecoder(der);
			int crl = dec.decodeSequence();
			// The TBS bytes are kept whole because the signature covers exactly this encoding;
			// they are parsed on their own below.
			tbs = dec.decodeAnyAsByteArray();
			sigAlg.decode(dec);
			signature = dec.decodeBitString().getAsByteArray();
			dec.endOf(crl);

			DERDecoder t = new DERDecoder(tbs);
			int id = t.decodeSequence();
			// 2: INTEGER
			version = t.nextIsOptional(2) ? 0 : t.decodeIntegerAsInt();
			// The signature AlgorithmID inside the TBS is read only to move past it; getSigAlgName
			// and verify use the outer sigAlg.
			new AlgorithmID().decode(t);
			issuer.decode(t);
			thisUpdate = decodeTime(t);
			// 23: UTCTime, 24: GeneralizedTime
			if (!t.nextIsOptional(23) || !t.nextIsOptional(24))
				nextUpdate = decodeTime(t);
			// 16 is the universal SEQUENCE tag of revokedCertificates, which a CRL without
			// revocations leaves out; the set then stays empty.
			if (!t.nextIsOptional(16)) {
				int list = t.decodeSequenceOf();
				while (!t.endOf(list))
					revoked.add(new Entry(t));
			}
			// crlExtensions is [0] EXPLICIT, so the context wrapper is opened, the Extensions are
			// read inside it, and then the wrapper is closed.
			if (!t.nextIsOptional(ASN1Tag.makeExplicitTag(0))) {
				int x = t.decodeExplicit(ASN1Tag.makeContextTag(0));
				extensions.decode(t);
				t.endOf(x);
			}
			t.endOf(id);
			// This is set only after every field has parsed; the array is kept as passed, while
			// getEncoded hands out copies.
			encoded = der;
		} catch (ASN1Exception e) {
			throw new CRLException("Invalid CRL: " + e.getMessage(), e);
		}
	}

	private static Date decodeTime(ASN1Decoder dec) throws ASN1Exception {
		Time time = new Time();
		time.decode(dec);
		return time.getTime();
	}

	public byte[] getEncoded() {
		return encoded.clone();
	}

	public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		verify(key, (String) null);
	}

	public void verify(PublicKey key, String sigProvider) throws CRLException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		X509CertImpl.verify(getSigAlgName(), tbs, signature, key, sigProvider);
	}

	public int getVersion() {
		// The stored value is the encoded INTEGER, or 0 when it is absent: an absent version gives
		// 1, and an encoded 1 gives 2.
		return version + 1;
	}

	/**
	 * Returns the issuer as a Name.
	 */
	public Principal getIssuerDN() {
		return issuer;
	}

	public Date getThisUpdate() {
		return thisUpdate;
	}

	public Date getNextUpdate() {
		return nextUpdate;
	}

	public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
		// A linear scan in the order the entries were read; with no match, including an empty
		// list, the result is null.
		for (Iterator i = revoked.iterator(); i.hasNext();) {
			X509CRLEntry entry = (X509CRLEntry) i.next();
			if (entry.getSerialNumber().equals(serialNumber))
				return entry;
		}
		return null;
	}

	/**
	 * Returns the revoked certificate entries, or null when there are none.
	 */
	public Set getRevokedCertificates() {
		// The set itself is returned, not a copy. Entries with identical encodings count as one
		// element, since X509CRLEntry equality compares encodings.
		return revoked.isEmpty() ? null : revoked;
	}

	public byte[] getTBSCertList() {
		return tbs.clone();
	}

	public byte[] getSignature() {
		return signature.clone();
	}

	public String getSigAlgName() {
		return sigAlg.getAlgName();
	}

	public String getSigAlgOID() {
		return sigAlg.getAlg();
	}

	public byte[] getSigAlgParams() {
		return sigAlg.getParameter();
	}

	public boolean isRevoked(Certificate cert) {
		// A certificate that is not an X509Certificate is never reported as revoked.
		return (cert instanceof X509Certificate)
			&& getRevokedCertificate(((X509Certificate) cert).getSerialNumber()) != null;
	}

	public boolean hasUnsupportedCriticalExtension() {
		return false;
	}

	public Set getCriticalExtensionOIDs() {
		// The critical and non-critical OID sets both come from X509CertImpl.extensionOIDs with
		// the matching flag.
		return X509CertImpl.extensionOIDs(extensions, true);
	}

	public Set getNonCriticalExtensionOIDs() {
		return X509CertImpl.extensionOIDs(extensions, false);
	}

	public byte[] getExtensionValue(String oid) {
		return extensions.getExtensionValue(oid);
	}

	public String toString() {
		return "CRL of " + issuer + ", this update " + thisUpdate + ", " + revoked.size() + " revoked";
	}

	/**
	 * One revokedCertificates entry:
	 * SEQUENCE { userCertificate INTEGER, revocationDate Time, crlEntryExtensions Extensions OPTIONAL }
	 */
	private static class Entry extends X509CRLEntry {

		private byte[] encoded;
		private BigInteger serial;
		private Date date;
		private Extensions extensions = new Extensions();

		Entry(ASN1Decoder dec) throws ASN1Exception {
			// The whole entry is taken as bytes first, so getEncoded returns exactly its DER; the
			// fields are then decoded from those bytes.
			encoded = dec.decodeAnyAsByteArray();
			DERDecoder e = new DERDecoder(encoded);
			int id = e.decodeSequence();
			serial = e.decodeInteger();
			date = decodeTime(e);
			// crlEntryExtensions is read only if bytes remain after the serial and the date.
			if (!e.endOf(id))
				extensions.decode(e);
			e.endOf(id);
		}

		public byte[] getEncoded() {
			return encoded.clone();
		}

		public BigInteger getSerialNumber() {
			return serial;
		}

		public Date getRevocationDate() {
			return date;
		}

		public boolean hasExtensions() {
			return extensions.size() > 0;
		}

		public boolean hasUnsupportedCriticalExtension() {
			return false;
		}

		public Set getCriticalExtensionOIDs() {
			return X509CertImpl.extensionOIDs(extensions, true);
		}

		public Set getNonCriticalExtensionOIDs() {
			return X509CertImpl.extensionOIDs(extensions, false);
		}

		public byte[] getExtensionValue(String oid) {
			return extensions.getExtensionValue(oid);
		}

		public String toString() {
			return "Serial 0x" + serial.toString(16) + " revoked " + date;
		}
	}
}
