package com.lordara.pkix.cmp.crmf.control;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.useful.ASN1Object;
import com.lordara.asn1.useful.GeneralName;
import com.lordara.asn1.useful.Name;
import com.lordara.x509.X509CertImpl;

import java.math.BigInteger;

/**
 * Identifies the certificate needed to be revoked.
 * This structure of data needs its issuer and serial number description.
 */
public class CertId
 extends ASN1Object
 implements PKIXControl
{
    private GeneralName issuer = new GeneralName();
    private BigInteger serial = null;

    public CertId () {
    }

    /**
     * Creates a CertId from its DER encoded value.
     * @param data the encoded value in byte[].
     * @exception ASN1Exception the specified data could not be decoded.
     */
    public CertId(byte[] data)
      throws ASN1Exception
    {
        try {
            DERDecoder dec = new DERDecoder(data);
            decode(dec);
            // The input is cloned and kept as the cached encoding, and modified is cleared so
            // getEncoded returns these exact bytes.
            this.encoded = data.clone();
            this.modified = false;
        }
        catch(Throwable t) {
            // A decode failure is rethrown unchanged rather than wrapped, so callers see the
            // original ASN1Exception.
            throw sneakyThrow(t);
        }

    }

    public CertId (BigInteger serial, GeneralName issuer) {
	setSerialNumber(serial);
	setIssuer(issuer);
    }

    /**
     * Creates a CertId with the specified serial number and issuer name.
     * @param serial the serial number of the certificate.
     * @param issuer the issuer name of the certificate.
     */
    public CertId (BigInteger serial, Name issuer) {
	setSerialNumber(serial);
	setIssuer(issuer);
    }

    /**
     * Creates a CertId with the serial number and issuer of the
     * specified certificate.
     * @param cert the certificate.
     */
    public CertId (X509CertImpl cert) {
	setSerialNumber(cert.getSerialNumber());
	// The issuer DN is cast to Name, which holds only for X509CertImpl objects whose getIssuerDN
	// returns a Name.
	setIssuer((Name)cert.getIssuerDN());
    }

    // Gets
    public GeneralName getIssuer () {
	return issuer;
    }

    public BigInteger getSerial () {
	return serial;
    }

    // Sets
    public void setIssuer (GeneralName name) {
	modified = true;
	issuer = name;
    }

    public void setIssuer (Name name) {
	modified = true;
	issuer.set(name);
    }

    public void setIssuer (String name) {
	modified = true;
	// GeneralName choice 4 is directoryName, so the string is taken as a distinguished name.
	issuer.set(4, name);
    }

    public void setSerialNumber (BigInteger sn) {
	modified = true;
	serial = sn;
    }

    /**
     * Encode this CertId with the specified ASN1Encoder.
     * @param enc the specified ASN1Encoder.
     */
    public void encode (ASN1Encoder enc)
      throws ASN1Exception
    {
	int id = enc.encodeSequence();
	issuer.encode(enc);
	// serial stays null until it is set, and a CertId built with the empty constructor has no
	// serial to encode.
	enc.encodeInteger(serial);
	enc.endOf(id);
    }

    /**
     * Decode this CertId from the specified ASN1Decoder.
     * @param dec the specified ASN1Decoder.
     */
    public void decode (ASN1Decoder dec)
      throws ASN1Exception
    {
	int id = dec.decodeSequence();
	issuer.decode(dec);
	serial = dec.decodeInteger();
	dec.endOf(id);
    }

    // Rethrows the given throwable unchanged, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
