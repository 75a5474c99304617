/*
 * Holds an X.509 certificate that is either decoded from DER or assembled field by field, and
 * serves it through the JCA X509Certificate API. Parsing splits the outer SEQUENCE into the
 * TBSCertificate bytes, the outer signature algorithm and the signature, then walks the TBS bytes
 * to fill the fields. The raw TBS and the whole encoding are kept, so getTBSCertificate,
 * getEncoded and verify work on the bytes as received. Each setter and addExtension clears the
 * cached TBS, so the next getTBSCertificate rebuilds it from the fields through encodeTBS.
 * Extension queries go through the Extensions list and unwrap the extnValue OCTET STRING where the
 * content is needed.
 */
package com.lordara.x509;

import com.lordara.asn1.ASN1BitString;
import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.Extension;
import com.lordara.asn1.useful.Extensions;
import com.lordara.asn1.useful.Name;
import com.lordara.asn1.useful.PublicKeyInfo;
import com.lordara.asn1.useful.Time;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * An X.509 certificate. One parsed from DER keeps those bytes; one built with the setters has
 * a TBSCertificate but no signature. Its issuer and subject are Names.
 */
public class X509CertImpl extends X509Certificate implements ASN1Type {

	/**
	 * The whole Certificate DER, set only by a parse that reaches its end; encode and getEncoded
	 * throw while it is null.
	 */
	private byte[] encoded;
	/**
	 * Cached TBSCertificate DER: either the parsed bytes or the output of encodeTBS, cleared by
	 * each mutator so it is rebuilt on the next request.
	 */
	private byte[] tbs;
	/**
	 * Version as stored in the DER, zero-based: 0 for v1 and 2 for v3; getVersion adds one.
	 */
	private int version;
	private BigInteger serial;
	private AlgorithmID sigAlg = new AlgorithmID();
	private Name issuer = new Name();
	private Date notBefore;
	private Date notAfter;
	/**
	 * When true, encodeTBS writes both validity dates as GeneralizedTime instead of going through
	 * Time.
	 */
	private boolean generalizedTime;
	private Name subject = new Name();
	private PublicKeyInfo pubKeyInfo = new PublicKeyInfo();
	/**
	 * Null when the optional unique ID is absent, here and in subjectUID below.
	 */
	private ASN1BitString issuerUID;
	private ASN1BitString subjectUID;
	private Extensions extensions = new Extensions();
	private byte[] signature;

	/**
	 * Constructs an empty certificate, to be filled by decode or the setters.
	 */
	public X509CertImpl() {
	}

	/**
	 * Parses one DER Certificate.
	 */
	public X509CertImpl(byte[] der) throws CertificateException {
		// ASN1Exception is wrapped so that callers only deal with the JCA exception type.
		try {
			parse(der);
		} catch (ASN1Exception e) {
			throw new CertificateException("Invalid certificate: " + e.getMessage(), e);
		}
	}

	/**
	 * Reads one Certificate.
	 */
	public void decode(ASN1Decoder dec) throws ASN1Exception {
		// The element is taken whole as raw bytes first, so parse can keep the exact encoding for
		// getEncoded.
		parse(dec.decodeAnyAsByteArray());
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		if (encoded == null)
			throw new ASN1Exception("The certificate is not signed");
		enc.encodeAny(encoded);
	}

	private void parse(byte[] der) throws ASN1Exception {
		DERDecoder dec = new DERDecoder(der);
		int cert = dec.decodeSequence();
		byte[] tbsCert = dec.decodeAnyAsByteArray();
		AlgorithmID alg = new AlgorithmID();
		alg.decode(dec);
		byte[] sig = dec.decodeBitString().getAsByteArray();
		dec.endOf(cert);

		DERDecoder t = new DERDecoder(tbsCert);
		int id = t.decodeSequence();
		// Reset so that a certificate without the [0] field reads as v1 (0), even if this object
		// held another version before.
		version = 0;
		// nextIsOptional returns true when the tagged field is absent, so this block runs only
		// when [0] is present.
		if (!t.nextIsOptional(ASN1Tag.makeExplicitTag(0))) {
			int v = t.decodeExplicit(ASN1Tag.makeContextTag(0));
			version = t.decodeIntegerAsInt();
			t.endOf(v);
		}
		serial = t.decodeInteger();
		// The TBS copy of the signature algorithm is read only to move past it; sigAlg keeps the
		// outer one from the Certificate.
		new AlgorithmID().decode(t);
		issuer = new Name();
		issuer.decode(t);
		int validity = t.decodeSequence();
		Time time = new Time();
		time.decode(t);
		notBefore = time.getTime();
		// The same Time object is reused; notBefore already holds the first value, read out by
		// getTime.
		time.decode(t);
		notAfter = time.getTime();
		t.endOf(validity);
		subject = new Name();
		subject.decode(t);
		pubKeyInfo = new PublicKeyInfo();
		pubKeyInfo.decode(t);
		// [1] issuerUniqueID and [2] subjectUniqueID are IMPLICIT BIT STRINGs and must be read in
		// this order, before [3].
		issuerUID = uniqueID(t, 1);
		subjectUID = uniqueID(t, 2);
		// When [3] is absent the list stays empty rather than null, so size() is 0.
		extensions = new Extensions();
		if (!t.nextIsOptional(ASN1Tag.makeExplicitTag(3))) {
			int x = t.decodeExplicit(ASN1Tag.makeContextTag(3));
			extensions.decode(t);
			t.endOf(x);
		}
		t.endOf(id);

		// These four are assigned only after the TBS has been read to its end, so a failed parse
		// leaves them as they were.
		sigAlg = alg;
		signature = sig;
		tbs = tbsCert;
		encoded = der;
	}

	private static ASN1BitString uniqueID(ASN1Decoder t, int n) throws ASN1Exception {
		// Returns null when context tag n is not next; otherwise the tag is set as the implicit
		// tag of the BIT STRING that is decoded after it.
		if (t.nextIsOptional(ASN1Tag.makeContextTag(n)))
			return null;
		t.nextIsImplicit(ASN1Tag.makeContextTag(n));
		return t.decodeBitString();
	}

	public void setSerialNumber(BigInteger serial) {
		this.serial = serial;
		tbs = null;
	}

	public void setSigAlg(AlgorithmID alg) {
		sigAlg = alg;
		tbs = null;
	}

	public void setIssuerDN(Name dn) {
		issuer = dn;
		tbs = null;
	}

	public void setSubjectDN(Name dn) {
		subject = dn;
		tbs = null;
	}

	public void setNotBefore(Date d) {
		notBefore = d;
		tbs = null;
	}

	public void setNotAfter(Date d) {
		notAfter = d;
		tbs = null;
	}

	/**
	 * Makes the validity be written as GeneralizedTime.
	 */
	public void setForceGeneralizedTime() {
		generalizedTime = true;
		tbs = null;
	}

	public void setPublicKey(PublicKey key) throws InvalidKeyException {
		pubKeyInfo = new PublicKeyInfo();
		pubKeyInfo.setPublicKey(key);
		tbs = null;
	}

	/**
	 * Adds an extension, which makes this a version 3 certificate.
	 */
	public void addExtension(Extension e) {
		extensions.add(e);
		// Version field 2 encodes v3, which extensions require; encodeTBS then writes the [0]
		// version.
		version = 2;
		tbs = null;
	}

	/**
	 * Returns the extensions; empty when there are none.
	 */
	public Extensions getExtensions() {
		return extensions;
	}

	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		checkValidity(new Date());
	}

	/**
	 * Both bounds are inclusive: Date.before and Date.after are strict, so a date equal to
	 * notBefore or notAfter passes.
	 */
	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		if (date.before(notBefore))
			throw new CertificateNotYetValidException("Not valid before " + notBefore);
		if (date.after(notAfter))
			throw new CertificateExpiredException("Not valid after " + notAfter);
	}

	public int getVersion() {
		return version + 1;
	}

	public BigInteger getSerialNumber() {
		return serial;
	}

	/**
	 * Returns the issuer as a Name.
	 */
	public Principal getIssuerDN() {
		return issuer;
	}

	/**
	 * Returns the subject as a Name.
	 */
	public Principal getSubjectDN() {
		return subject;
	}

	public Date getNotBefore() {
		return notBefore;
	}

	public Date getNotAfter() {
		return notAfter;
	}

	/**
	 * Returns the TBSCertificate as parsed, or encoded from the fields set.
	 */
	public byte[] getTBSCertificate() throws CertificateEncodingException {
		// Built lazily; a failure to encode is reported as CertificateEncodingException without
		// caching anything.
		if (tbs == null) {
			try {
				tbs = encodeTBS();
			} catch (ASN1Exception e) {
				throw new CertificateEncodingException(e.getMessage());
			}
		}
		// A copy is returned so that callers cannot change the cached bytes.
		return tbs.clone();
	}

	private byte[] encodeTBS() throws ASN1Exception {
		DEREncoder enc = new DEREncoder();
		int id = enc.encodeSequence();
		// v1 is the DEFAULT and is left out, which matches parse reading an absent [0] as 0.
		if (version > 0) {
			int v = enc.encodeExplicit(ASN1Tag.makeContextTag(0));
			enc.encodeInteger(version);
			enc.endOf(v);
		}
		enc.encodeInteger(serial);
		sigAlg.encode(enc);
		issuer.encode(enc);
		int validity = enc.encodeSequence();
		Date[] dates = { notBefore, notAfter };
		for (int i = 0; i < dates.length; i++) {
			if (generalizedTime)
				enc.encodeGeneralizedTime(dates[i]);
			else
				new Time(dates[i]).encode(enc);
		}
		enc.endOf(validity);
		subject.encode(enc);
		pubKeyInfo.encode(enc);
		// With no extensions the [3] field is left out entirely instead of being written as an
		// empty list.
		if (extensions.size() > 0) {
			int x = enc.encodeExplicit(ASN1Tag.makeContextTag(3));
			extensions.encode(enc);
			enc.endOf(x);
		}
		enc.endOf(id);
		return enc.toByteArray();
	}

	public byte[] getSignature() {
		return (signature == null) ? null : signature.clone();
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

	public boolean[] getIssuerUniqueID() {
		return (issuerUID == null) ? null : issuerUID.getAsBooleanArray();
	}

	public boolean[] getSubjectUniqueID() {
		return (subjectUID == null) ? null : subjectUID.getAsBooleanArray();
	}

	/**
	 * Returns the KeyUsage bits, at least nine, or null without the extension.
	 */
	public boolean[] getKeyUsage() {
		byte[] value = extensionContent("2.5.29.15");
		if (value == null)
			return null;
		try {
			boolean[] bits = new DERDecoder(value).decodeBitString().getAsBooleanArray();
			// Pads to at least nine entries so that every named KeyUsage bit can be indexed; a
			// decoded string of three bits gives nine entries, the last six false.
			boolean[] usage = new boolean[Math.max(9, bits.length)];
			System.arraycopy(bits, 0, usage, 0, bits.length);
			return usage;
		} catch (ASN1Exception e) {
			return null;
		}
	}

	/**
	 * Returns the path length constraint of a CA certificate, Integer.MAX_VALUE if it has none,
	 * or -1 for a certificate that is not a CA.
	 */
	public int getBasicConstraints() {
		byte[] value = extensionContent("2.5.29.19");
		if (value == null)
			return -1;
		try {
			DERDecoder dec = new DERDecoder(value);
			// Inside the BasicConstraints SEQUENCE, a missing cA BOOLEAN (DEFAULT FALSE), or one
			// whose content byte at index 2, after tag and length, is zero, means the certificate
			// is not a CA.
			int id = dec.decodeSequence();
			// 1: BOOLEAN
			if (dec.nextIsOptional(1) || dec.decodeAnyAsByteArray()[2] == 0)
				return -1;
			// endOf reports whether the SEQUENCE is finished: for 30 03 01 01 FF it is, giving
			// Integer.MAX_VALUE; when 02 01 00 follows the BOOLEAN, pathLenConstraint 0 is
			// returned.
			return dec.endOf(id) ? Integer.MAX_VALUE : dec.decodeIntegerAsInt();
		} catch (ASN1Exception e) {
			return -1;
		}
	}

	private byte[] extensionContent(String oid) {
		byte[] value = getExtensionValue(oid);
		try {
			// getExtensionValue yields the encoded OCTET STRING; this strips that wrapper, and a
			// malformed one gives null.
			return (value == null) ? null : new DERDecoder(value).decodeOctetString();
		} catch (ASN1Exception e) {
			return null;
		}
	}

	/**
	 * Returns the DER this certificate was parsed from.
	 */
	public byte[] getEncoded() throws CertificateEncodingException {
		if (encoded == null)
			throw new CertificateEncodingException("The certificate is not signed");
		return encoded.clone();
	}

	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		verify(key, (String) null);
	}

	public void verify(PublicKey key, String sigProvider) throws CertificateException,
			NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
		// The signature is checked over the TBS bytes, which for a parsed certificate are exactly
		// those received rather than a re-encoding.
		verify(getSigAlgName(), getTBSCertificate(), signature, key, sigProvider);
	}

	/**
	 * Throws SignatureException unless signature is the signature of data under key.
	 */
	static void verify(String alg, byte[] data, byte[] signature, PublicKey key, String sigProvider)
			throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
		// With no provider name, Signature.getInstance picks the first registered provider that
		// supports the algorithm.
		Signature sig = (sigProvider == null) ? Signature.getInstance(alg) : Signature.getInstance(alg, sigProvider);
		sig.initVerify(key);
		sig.update(data);
		if (!sig.verify(signature))
			throw new SignatureException("The signature does not verify");
	}

	public PublicKey getPublicKey() {
		return pubKeyInfo.getPublicKey();
	}

	public boolean hasUnsupportedCriticalExtension() {
		return false;
	}

	public Set getCriticalExtensionOIDs() {
		return extensionOIDs(extensions, true);
	}

	public Set getNonCriticalExtensionOIDs() {
		return extensionOIDs(extensions, false);
	}

	/**
	 * Returns the OIDs of the critical or the non-critical extensions, or null when there are
	 * no extensions.
	 */
	static Set extensionOIDs(Extensions extensions, boolean critical) {
		// Null only when the list is empty; if every extension is critical, the non-critical call
		// returns an empty set.
		if (extensions.size() == 0)
			return null;
		Set oids = new HashSet();
		for (int i = 0; i < extensions.size(); i++) {
			if (extensions.elementAt(i).isCritical() == critical)
				oids.add(extensions.elementAt(i).getOID());
		}
		return oids;
	}

	/**
	 * Returns the encoded extnValue OCTET STRING of an extension, or null.
	 */
	public byte[] getExtensionValue(String oid) {
		return extensions.getExtensionValue(oid);
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("Version : ").append(getVersion()).append('\n');
		// The serial is printed in hex, for example 255 as 0xff.
		buf.append("Serial Number : 0x").append(serial.toString(16)).append('\n');
		buf.append("Signature Algorithm : ").append(getSigAlgName()).append('\n');
		buf.append("Issuer : ").append(issuer).append('\n');
		buf.append("Not Before : ").append(notBefore).append('\n');
		buf.append("Not After : ").append(notAfter).append('\n');
		buf.append("Subject : ").append(subject).append('\n');
		buf.append("Public Key : ").append(pubKeyInfo.getAlgName()).append('\n');
		// The builder turns SubjectKeyIdentifier and SubjectAltName into their readable classes;
		// other extensions print through Extension's own toString.
		X509ExtensionBuilder builder = new X509ExtensionBuilder();
		for (int i = 0; i < extensions.size(); i++)
			builder.build(extensions.elementAt(i)).toString(buf, 1);
		return buf.toString();
	}
}
