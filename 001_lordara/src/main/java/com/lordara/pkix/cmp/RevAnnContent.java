package com.lordara.pkix.cmp;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.useful.Extension;
import com.lordara.asn1.useful.Extensions;
import com.lordara.asn1.useful.GeneralName;
import com.lordara.pkix.cmp.crmf.control.CertId;

import java.math.BigInteger;
import java.util.Date;

/**
 *  This class represents the Revocation Announcement content data.
 *  <pre>
 *  RevAnnContent ::= SEQUENCE {
 *       status              PKIStatus,
 *       certId              CertId,
 *       willBeRevokedAt     GeneralizedTime,
 *       badSinceDate        GeneralizedTime,
 *       crlDetails          Extensions  OPTIONAL
 *       -- requested crlDetails extensions
 *  }
 *  </pre>
 */
public class RevAnnContent implements ASN1Type {
    
	// data
    private int status;
    /**
     * The dates default to the time of construction, so an unset date is still encoded, as the
     * current time.
     */
    private CertId id = new CertId();
    private Date revAt = new Date();
    private Date badSince = new Date();
    private Extensions detail = new Extensions();
    
    
    /**
     * Gets the status.
     */
    public int getStatus() {
        return status;
    }
    
    
    
    /**
     * Sets the status.
     */
    public void setStatus(int v) {
        status = v;
    }
    
    
    
    /**
     * Gets the serial number.
     */
    public BigInteger getSerialNumber() {
        return id.getSerial();
    }
    
    
    
    /**
     * Sets the serial number.
     */
    public void setSerialNumber(BigInteger serial) {
        id.setSerialNumber(serial);
    }
    
    
    
    /**
     * Returns the issuer name.
     */
    public GeneralName getIssuer() {
        return id.getIssuer();
    }
    
    
    
    /**
     * Sets the issuer name .
     */
    public void setIssuer(String name) {
        id.setIssuer(name);
    }
    
    
    
    /**
     * Sets the issuer name .
     */
    public void setIssuer(GeneralName name) {
        id.setIssuer(name);
    }
    
    
    
    /**
     * Gets the expected revocation date.
     */
    public Date getRevokeAt() {
        // Dates are copied on the way in and the way out, so callers cannot change the stored
        // values.
        return new Date(revAt.getTime());
    }
    
    
    
    /**
     * Sets the expected revocation date.
     */
    public void setRevokeAt(Date t) {
        // A null argument throws NullPointerException.
        revAt = new Date(t.getTime());
    }
    
    
    
    /**
     * Gets the bad since date
     */
    public Date getBadSince() {
        return new Date(badSince.getTime());
    }
    
    
    
    /**
     * Sets the bad since date.
     */
    public void setBadSince(Date t) {
        badSince = new Date(t.getTime());
    }
    
    
    
    /**
     * Returns the Extensions.
     * Current implementation does not use semantics of the Extension
     * as CRL details.
     */
    public Extensions getCRLDetails() {
        return detail;
    }
    
    
    
    /**
     * Adds an Extension.
     */
    public void addExtension(Extension ext) {
        detail.add(ext);
    }
    
    
    
    /**
     * Gets an Extension with the given oid.
     */
    public Extension getExtension(String oid) {
        return detail.getExtension(oid);
    }
    
    
    
    
    /**
     * Returns extensionValue of specified oid.
     * @param      oid     Extension oid
     * @return     extensionValue
     */
    public byte[] getExtensionValue(String oid) {
        return detail.getExtensionValue(oid);
    }
    

     
    // ASN1Type implementation
    
    public void encode(ASN1Encoder enc) throws ASN1Exception {
        int seq = enc.encodeSequence();
        
        enc.encodeInteger(status);
        // CertId is written from its own encoding rather than streamed into this encoder.
        enc.encodeAny(id.getEncoded());
        enc.encodeGeneralizedTime(revAt);
        enc.encodeGeneralizedTime(badSince);
        // crlDetails is optional and is left out when there are no extensions.
        if(detail.size() > 0)
            detail.encode(enc);
        
        enc.endOf(seq);
    }
    
    
    
    public void decode(ASN1Decoder dec) throws ASN1Exception {
        int seq = dec.decodeSequence();
        
        // The status must fit in an int.
        status = dec.decodeIntegerAsInt();
        id.decode(dec);
        revAt = dec.decodeGeneralizedTime();
        badSince = dec.decodeGeneralizedTime();
        // 0x10 is the SEQUENCE tag; when crlDetails is absent the extensions are cleared so that
        // old entries do not survive.
        if(dec.nextIsOptional(0x10)) {
            detail.clear();
        } else
            detail.decode(dec);
        
        dec.endOf(seq);
    }
    
}
