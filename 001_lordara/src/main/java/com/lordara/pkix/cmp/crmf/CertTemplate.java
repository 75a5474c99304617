/*
 * Holds the optional fields of a certificate request template and writes each one as a
 * context-tagged element only when it is set. encode and decode walk the fields in tag order 0
 * through 9, so the two methods must keep the same order. When a tag is absent, decode resets that
 * field to its empty state, so nothing from an earlier decode survives. Setters mark the object
 * modified, while the byte-array constructor keeps a copy of its input and clears that flag. The
 * template can be filled from an X509CertImpl or turned into one, and only the fields that are
 * present are carried across.
 */
package com.lordara.pkix.cmp.crmf;

import com.lordara.asn1.ASN1BitString;
import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.useful.ASN1Object;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.Extension;
import com.lordara.asn1.useful.Extensions;
import com.lordara.asn1.useful.Name;
import com.lordara.asn1.useful.PublicKeyInfo;
import com.lordara.pki.util.Hex;
import com.lordara.x509.X509CertImpl;
import com.lordara.x509.X509ExtensionBuilder;
import com.lordara.x509.X509SubjectName;
import com.lordara.x509.extensions.SubjectAltName;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.util.Date;

public class CertTemplate extends ASN1Object implements X509SubjectName {

    /**
     * setSignatureAlg and getSignatureAlg both go through clone() rather than handing the caller's
     * reference in or out.
     */
    private AlgorithmID signature;   // [ 2 ]
    private BigInteger serial;   // [ 1 ]
    /**
     * Starts as an empty Name rather than null. isNullDN() on it decides whether [3] is encoded,
     * and setIssuerDN(String) fills this same instance in place.
     */
    private Name issuer = new Name(); // explicit [3]
    // Validity
    private OptionalValidity validity = new OptionalValidity(); // [ 4 ]
    private Name subject = new Name(); // explicit [5]
    private PublicKeyInfo pubKeyInfo; // [ 6 ]
    private ASN1BitString issuerUID; // [ 7 ]
    private ASN1BitString subjectUID; // [ 8 ]
    /**
     * Starts empty, and the [9] element is written only when size() is above zero.
     */
    private Extensions extensions = new Extensions(); // [ 9 ]

    /**
     * Stored zero-based, with -1 meaning absent. setVersion(3) stores 2 and getVersion() then
     * returns 3, and encode writes [0] only when this is 0 or more.
     */
    private int version = -1; // [ 0 ]

    /**
     * A template built empty starts marked modified.
     */
    public CertTemplate() {
        this.modified = true;
    }

    /**
     * Decodes value as DER, then keeps value.clone() as the encoding, so later changes to the
     * caller's array do not reach it; after a successful decode the template counts as unmodified.
     */
    public CertTemplate(byte[] value)
            throws ASN1Exception {
        try {
            DERDecoder dec = new DERDecoder(value);
            decode(dec);
            encoded = value.clone();
            modified = false;
        } catch (ASN1Exception e) {
            throw e;
        }
    }

    /** Encodes this object into the given ASN1Encoder. */
    public void encode(ASN1Encoder enc) throws ASN1Exception {
        // Opens the outer SEQUENCE, whose id is closed by endOf at the end so that every optional
        // element lands inside it.
        int id = enc.encodeSequence();
        // Holds the marker returned by encodeExplicit; [3] and [5] reuse it because their wrappers
        // never overlap.
        int exp = 0;

        // [ 0 ]
        if (version >= 0) {
            // Implicit tagging replaces the INTEGER tag with [0], and the value written is the
            // zero-based stored version.
            enc.nextIsImplicit(ASN1Tag.makeContextTag(0));
            enc.encodeInteger(version);
        }

        // [ 1 ]
        if (serial != null) {
            enc.nextIsImplicit(ASN1Tag.makeContextTag(1));
            enc.encodeInteger(serial);
        }

        // [ 2 ]
        if (signature != null) {
            enc.nextIsImplicit(ASN1Tag.makeContextTag(2));
            signature.encode(enc);
        }

        // explicit [ 3 ]
        if (!issuer.isNullDN()) {
            // Issuer and subject are wrapped explicitly, so the Name keeps its own tag inside the
            // [3] wrapper, unlike the implicitly tagged fields around it.
            exp = enc.encodeExplicit(ASN1Tag.makeContextTag(3));
            issuer.encode(enc);
            enc.endOf(exp);
        }
        // [ 4 ] Validity
        if (validity.getNotBefore() != null || validity.getNotAfter() != null) {
            enc.nextIsImplicit(ASN1Tag.makeContextTag(4));
            validity.encode(enc);
        }
        // explicit [ 5 ]
        if (!subject.isNullDN()) {
            exp = enc.encodeExplicit(ASN1Tag.makeContextTag(5));
            subject.encode(enc);
            enc.endOf(exp);
        }
        // [ 6 ] Public Key
        if (pubKeyInfo != null) {
            enc.nextIsImplicit(ASN1Tag.makeContextTag(6));
            pubKeyInfo.encode(enc);
        }
        // [ 7 ] Issuer Unique ID
        if (issuerUID != null) {
            enc.nextIsImplicit(ASN1Tag.makeContextTag(7));
            enc.encodeBitString(issuerUID);
        }
        // [ 8 ] Subject Unique ID
        if (subjectUID != null) {
            enc.nextIsImplicit(ASN1Tag.makeContextTag(8));
            enc.encodeBitString(subjectUID);
        }
        // [ 9 ] Extensions
        if (extensions.size() > 0) {
            enc.nextIsImplicit(ASN1Tag.makeContextTag(9));
            extensions.encode(enc);
        }

        enc.endOf(id);
    }

    /**
     * Reads fields in the order encode writes them. For each tag, if nextIsOptional reports it
     * absent the field is reset (version -1, objects null, names and extensions cleared);
     * otherwise it is read under its implicit or explicit tag.
     */
    public void decode(ASN1Decoder dec) throws ASN1Exception {

        int id = dec.decodeSequence();
        int exp = 0;

        // [ 0 ]
        if (dec.nextIsOptional(ASN1Tag.makeContextTag(0))) {
            version = -1;
        } else {
            dec.nextIsImplicit(ASN1Tag.makeContextTag(0));
            version = dec.decodeIntegerAsInt();
        }

        // [ 1 ]
        if (dec.nextIsOptional(ASN1Tag.makeContextTag(1))) {
            serial = null;
        } else {
            dec.nextIsImplicit(ASN1Tag.makeContextTag(1));
            serial = dec.decodeInteger();
        }

        // [ 2 ]
        if (dec.nextIsOptional(ASN1Tag.makeExplicitTag(2))) {
            signature = null;
        } else {
            dec.nextIsImplicit(ASN1Tag.makeContextTag(2));
            // Reuses an AlgorithmID already held and creates one only when none exists.
            if (signature == null) {
                signature = new AlgorithmID();
            }
            signature.decode(dec);
        }

        // explicit [ 3 ]
        if (dec.nextIsOptional(ASN1Tag.makeExplicitTag(3))) {
            // Cleared in place instead of replaced, so a Name obtained earlier from getIssuer also
            // sees the reset.
            issuer.clear();
        } else {
            exp = dec.decodeExplicit(ASN1Tag.makeContextTag(3));
            issuer.decode(dec);
            dec.endOf(exp);
        }
        // [ 4 ] Validity
        if (dec.nextIsOptional(ASN1Tag.makeExplicitTag(4))) {
            // Nulling both bounds makes encode, getX509CertImpl and toString treat validity as
            // absent.
            validity.setNotBefore(null);
            validity.setNotAfter(null);
        } else {
            dec.nextIsImplicit(ASN1Tag.makeContextTag(4));
            validity.decode(dec);
        }
        // explicit [ 5 ]
        if (dec.nextIsOptional(ASN1Tag.makeExplicitTag(5))) {
            subject.clear();
        } else {
            exp = dec.decodeExplicit(ASN1Tag.makeContextTag(5));
            subject.decode(dec);
            dec.endOf(exp);
        }
        // [ 6 ] Public Key
        if (dec.nextIsOptional(ASN1Tag.makeExplicitTag(6))) {
            pubKeyInfo = null;
        } else {
            dec.nextIsImplicit(ASN1Tag.makeContextTag(6));
            // As with the signature, an existing PublicKeyInfo is reused and decoded into.
            if (pubKeyInfo == null) {
                pubKeyInfo = new PublicKeyInfo();
            }
            pubKeyInfo.decode(dec);
        }
        // [ 7 ] Issuer Unique ID
        if (dec.nextIsOptional(ASN1Tag.makeContextTag(7))) {
            issuerUID = null;
        } else {
            dec.nextIsImplicit(ASN1Tag.makeContextTag(7));
            issuerUID = dec.decodeBitString();
        }
        // [ 8 ] Subject Unique ID
        if (dec.nextIsOptional(ASN1Tag.makeContextTag(8))) {
            subjectUID = null;
        } else {
            dec.nextIsImplicit(ASN1Tag.makeContextTag(8));
            subjectUID = dec.decodeBitString();
        }
        // [ 9 ] Extensions
        if (dec.nextIsOptional(ASN1Tag.makeExplicitTag(9))) {
            // Clearing in place keeps the same Extensions object that getExtensions may already
            // have returned.
            extensions.clear();
        } else {
            dec.nextIsImplicit(ASN1Tag.makeContextTag(9));
            extensions.decode(dec);
        }
        // Closes the outer SEQUENCE opened at the start of decode.
        dec.endOf(id);
    }

    /**
     * Converts the stored value back to one-based: a stored 2 returns 3, and an absent version
     * (-1) returns 0.
     */
    public int getVersion() {
        return version + 1;
    }

    /**
     * Only 1 to 3 are accepted and stored as 0 to 2; any other value is ignored without marking
     * the template modified.
     */
    public void setVersion(int v) {
        if (v > 0 && v < 4) {
            version = v - 1;
            modified = true;
        }
    }

    public BigInteger getSerialNumber() {
        return serial;
    }

    /**
     * Rebuilds a new BigInteger from the two's-complement bytes of v instead of holding the
     * caller's instance.
     */
    public void setSerialNumber(BigInteger v) {
        modified = true;
        serial = new BigInteger(v.toByteArray());
    }

    public void setSignatureAlg(AlgorithmID sig) {
        modified = true;
        signature = (AlgorithmID) sig.clone();
    }

    public AlgorithmID getSignatureAlg() {
        return (signature == null) ? null : (AlgorithmID) signature.clone();
    }

    /**
     * Returns the held Name itself, so changes made through it alter this template without setting
     * modified.
     */
    public Name getIssuer() {
        return issuer;
    }

    public Name getSubject() {
        return subject;
    }

    public java.util.Date getNotAfter() {
        return validity.getNotAfter();
    }

    public java.util.Date getNotBefore() {
        return validity.getNotBefore();
    }

    public byte[] getIssuerUniqueID() {
        return issuerUID.getAsByteArray();
    }

    public byte[] getSubjectUniqueID() {
        return subjectUID.getAsByteArray();
    }

    /**
     * Replaces the held reference with v, which is then shared with the caller; the String
     * overload instead calls set on the existing Name.
     */
    public void setIssuerDN(Name v) {
        modified = true;
        issuer = v;
    }

    public void setIssuerDN(String v) {
        modified = true;
        issuer.set(v);
    }

    public void setSubjectDN(Name v) {
        modified = true;
        subject = v;
    }

    public void setSubjectDN(String v) {
        modified = true;
        subject.set(v);
    }

    public byte[] getPublicKeyAsIdentifier() {
        return pubKeyInfo.getPublicKeyAsIdentifier();
    }


    /**
     * Whether no key info is held or converting it fails, any exception is swallowed and the
     * result is null.
     */
    public PublicKey getPublicKey() {
        PublicKey pk = null;
        try {
            pk = pubKeyInfo.getPublicKey();
        } catch (Exception e) {
        }
        return pk;
    }

    /**
     * Creates the key info on first use; an InvalidKeyException from it propagates after modified
     * has already been set.
     */
    public void setPublicKey(PublicKey pk) throws InvalidKeyException {
        modified = true;
        if (pubKeyInfo == null) {
            pubKeyInfo = new PublicKeyInfo();
        }
        pubKeyInfo.setPublicKey(pk);
    }

    public void addExtension(Extension e) {
        modified = true;
        extensions.add(e);
    }

    public Extensions getExtensions() {
        return extensions;
    }

    /**
     * Holds exts by reference, so later changes the caller makes to it affect this template.
     */
    public void setExtensions(Extensions exts) {
        modified = true;
        extensions = exts;
    }

    public Extension getExtension(String id) {
        return extensions.getExtension(id);
    }

    /**
     * Returns null when no extension with id is held; otherwise it returns that extension's
     * getExtValue() bytes.
     */
    public byte[] getExtensionValue(String id) {
        Extension extn = extensions.getExtension(id);
        if (extn != null) {
            return extn.getExtValue();
        }

        return null;
    }

    public void setNotBefore(java.util.Date date) {
        modified = true;
        validity.setNotBefore(date);
    }

    public void setNotAfter(java.util.Date date) {
        modified = true;
        validity.setNotAfter(date);
    }

    /**
     * Unlike the other setters, this does not mark the template modified; getX509CertImpl reads
     * the flag back through useGeneralizedTime().
     */
    public void setForceGeneralizedTime(boolean flag) {
        validity.setForceGeneralizedTime(flag);
    }

    boolean isModified() {
        return modified;
    }

    public void setFromCertificate(X509CertImpl cert) {
        setFromCertificate(cert, false);
    }

    /**
     * Copies the version (converted to zero-based), serial, subject, issuer and both validity
     * dates from cert, and holds the subject and issuer by reference after casting them to Name.
     * Signature algorithm, public key and unique IDs keep their current values.
     */
    public void setFromCertificate(X509CertImpl cert, boolean copyExtensions) {
        this.version = cert.getVersion() - 1;
        this.serial = cert.getSerialNumber();
        this.subject = (Name) cert.getSubjectDN();
        this.issuer = (Name) cert.getIssuerDN();
        this.validity.setNotBefore(cert.getNotBefore());
        this.validity.setNotAfter(cert.getNotAfter());

        // Existing extensions are always dropped, even when copyExtensions is false and none are
        // copied in.
        extensions.clear();
        if (copyExtensions) {
            Extensions exs = cert.getExtensions();
            for (int i = 0; i < exs.size(); i++) {
                extensions.add(exs.elementAt(i));
            }
        }
        modified = true;
    }

    /** Convert this CertTemplate into a X509CertImpl object. */
    public X509CertImpl getX509CertImpl() {
        // Only the fields that are present are set, so the certificate keeps its own state for the
        // rest; version and unique IDs are not transferred.
        X509CertImpl cert = new X509CertImpl();

        if (serial != null) {
            cert.setSerialNumber(serial);
        }
        if (signature != null) {
            cert.setSigAlg(signature);
        }
        if (!issuer.isNullDN()) {
            cert.setIssuerDN(issuer);
        }
        if (validity.getNotBefore() != null) {
            cert.setNotBefore(validity.getNotBefore());
        }
        if (validity.getNotAfter() != null) {
            cert.setNotAfter(validity.getNotAfter());
        }
        // The generalized-time flag is passed on even when neither date is set.
        if (validity.useGeneralizedTime()) {
            cert.setForceGeneralizedTime();
        }
        if (!subject.isNullDN()) {
            cert.setSubjectDN(subject);
        }
        if (pubKeyInfo != null) {
            // If X509CertImpl rejects the key with InvalidKeyException, the key is not set on the
            // certificate and no error reaches the caller.
            try {
                cert.setPublicKey(pubKeyInfo.getPublicKey());
            } catch (InvalidKeyException e) {
            }
        }
        // Adds each held extension in list order.
        for (int i = 0; i < extensions.size(); i++) {
            cert.addExtension(extensions.elementAt(i));
        }
        return cert;
    }

    public Name getSubjectName() throws CertificateException {
        return subject;
    }

    public SubjectAltName getSubjectAltName()
            throws CertificateException {
        try {
            // If the extension is absent, the null value fails in the constructor and surfaces as
            // CertificateException.
            return new SubjectAltName(getExtensionValue(SubjectAltName.OID));
        } catch (Exception ex) {
            // The new CertificateException carries only the message of the original exception, not
            // the exception itself as its cause.
            throw new CertificateException(ex.getMessage());
        }
    }


    /**
     * Lists only the fields that are present, one labelled line each, followed by the key bytes
     * and the extensions.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer(1024);

        if (version >= 0) {
            buf.append("Version : ");
            buf.append(version);
            buf.append('\n');
        }
        if (serial != null) {
            buf.append("Serial Number : 0x");
            buf.append(serial.toString(16));
            buf.append('\n');
        }
        if (signature != null) {
            buf.append("Signature Algorithm : ");
            buf.append(signature.getAlgName());
            buf.append('\n');
        }
        if (!issuer.isNullDN()) {
            buf.append("Issuer : ");
            buf.append(issuer.toString());
            buf.append('\n');
        }
        if (validity.getNotBefore() != null) {
            buf.append("Not Before : ");
            buf.append(validity.getNotBefore().toString());
            buf.append('\n');
        }
        if (validity.getNotAfter() != null) {
            buf.append("Not After : ");
            buf.append(validity.getNotAfter().toString());
            buf.append('\n');
        }
        if (!subject.isNullDN()) {
            buf.append("Subject : ");
            buf.append(subject.toString());
            buf.append('\n');
        }
        if (pubKeyInfo != null) {
            buf.append("Public Key : ");
            buf.append(pubKeyInfo.getAlgName());
            buf.append('\n');
            buf.append(
                    Hex.prettyDump(pubKeyInfo.getPublicKeyAsByteArray(), 48, ' ', 1));
            buf.append('\n');
        }
        if (issuerUID != null) {
            buf.append("Issuer User Identifier : ");
            buf.append(Hex.dumpHex(issuerUID.getAsByteArray()));
            buf.append('\n');
        }
        if (subjectUID != null) {
            buf.append("Subject User Identifier : ");
            buf.append(Hex.dumpHex(subjectUID.getAsByteArray()));
            buf.append('\n');
        }
        if (extensions.size() > 0) {
            X509ExtensionBuilder builder = new X509ExtensionBuilder();
            buf.append("X509v3 Extensions :");
            buf.append('\n');

            for (int i = 0; i < extensions.size(); i++) {
                Extension ext = extensions.elementAt(i);
                // Each extension goes through the builder first, and the extension it returns is
                // what toString appends straight into buf.
                ext = builder.build(ext);
                ext.toString(buf, 1);
            }
        }
        return new String(buf);
    }
}
