package com.lordara.pkix.cmp.crmf.control;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.useful.ASN1Object;
import com.lordara.asn1.useful.GeneralName;

import java.net.URL;

/**
 * Contains a single publication information (what and where).
 * The method (what) is one of the following.
 * <UL>
 * <LI>DONT_CARE (0)</LI>
 * <LI>LDAP (3)</LI>
 * <LI>WEB (2)</LI>
 * <LI>X500 (1)</LI>
 * </UL>
 * <pre>
 *  SinglePubInfo ::= SEQUENCE {
 *       pubMethod    INTEGER {
 *                     dontCare    (0),
 *                     x500        (1),
 *                     web         (2),
 *                     ldap        (3) },
 *       pubLocation  GeneralName OPTIONAL }
 * </pre>
 *
 */
public class SinglePubInfo
  extends ASN1Object
  implements PKIXControl
{
    /**
     * Constant indicates you don't care. The CA will decide a suitable
     * medium of publication.
     */
    public static final int DONT_CARE = 0;
    /**
     * Constant indicates X.500.
     */
    public static final int X500 = 1;
    /**
     * Constant indicates Web site.
     */
    public static final int WEB = 2;
    /**
     * Constant indicates LDAP.
     */
    public static final int LDAP = 3;

    int method = DONT_CARE;
    GeneralName loc = new GeneralName();

    public SinglePubInfo()
    {
    }

    /**
     * Creates a SinglePubInfo with the specified method.
     * @param m one of DONT_CARE, LDAP, X500 and WEB. The location
     *        will be generated automatically when the CA does publish.
     */
    public SinglePubInfo(int m) {
	method = m;
    }

    /**
     * Creates a SinglePubInfo with the specified method and URI as
     * a String.
     * @param m one of DONT_CARE, LDAP, X500 and WEB.
     * @param l the URI of the above medium.
     */
    public SinglePubInfo(int m, String l) {
	method = m;
	// GeneralName choice 6 is uniformResourceIdentifier.
	loc.set(6, l);
    }

    /**
     * Sets the type of the method. The location is ignored.
     * @param m DONT_CARE, LDAP, X500 or WEB.
     */
    public void setMethod(int m) {
	modified = true;
	method = m;
    }

    /**
     * Returns the type of the method. The location must be used
     * if needed.
     * @return the method type which represents as a integer.
     */
    public int getMethod() {
	return method;
    }

    /**
     * Returns the medium location.
     * @return the location as a GeneralName.
     */
    public GeneralName getLocation() {
	return loc;
    }

    /**
     * Sets the the medium location. This is applied in X500.
     */
    public void setLocation(GeneralName n) {
	modified = true;
	loc =  n;
    }

    public void setWebLocation(String uri) {
	modified = true;
	method = WEB;
	loc.set(6, uri);
    }

    public void setWebLocation(URL uri) {
	modified = true;
	method = WEB;
	loc.set(uri);
    }

    public void setLDAPLocatoin(String uri) {
	modified = true;
	method = LDAP;
	loc.set(6, uri);
    }

    public void setLDAPLocatoin(URL uri) {
	modified = true;
	method = LDAP;
	loc.set(uri);
    }

    /**
     * Encode this SinglePubInfo with the specified ASN1Encoder.
     * @param enc the specified ASN1Encoder.
     */
    public void encode(ASN1Encoder enc)
      throws ASN1Exception
    {
	int id = enc.encodeSequence();
	enc.encodeInteger(method);
	// pubLocation is optional and is left out while loc is a null name, so a method-only entry
	// encodes as a SEQUENCE holding just the INTEGER.
	if (!loc.isNullName()) {
	    loc.encode(enc);
	}
	enc.endOf(id);
    }
    /**
     * Decode this SinglePubInfo from the specified ASN1Decoder.
     * @param dec the specified ASN1Decoder.
     */
    public void decode(ASN1Decoder dec)
      throws ASN1Exception
    {
	int id = dec.decodeSequence();
	method = dec.decodeIntegerAsInt();
	// If the sequence ends after the method, no location was sent and loc is reset to a null name,
	// so the entry re-encodes without one.
	if(!dec.endOf(id)) {
	    loc.decode(dec);
	    dec.endOf(id);
	}
	else {
	    loc.setNull();
	}
    }
}
