package com.lordara.pkix.cmp;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.useful.ASN1Object;
import com.lordara.asn1.useful.Extension;
import com.lordara.asn1.useful.Extensions;
import com.lordara.pkix.cmp.crmf.CertTemplate;
import com.lordara.x509.X509CertImpl;
import com.lordara.x509.extensions.ReasonFlags;

import java.math.BigInteger;
import java.util.Date;

/**
 *  This represents the certificate template and CRLEntry extension for the revocation fields.
 */
public class RevDetails extends ASN1Object {
    
    //data
    CertTemplate tmpl = new CertTemplate();
    /**
     * reason and bdate use null to mean absent, and encode() leaves out each field that is null.
     */
    ReasonFlags reason = null;
    Date bdate = null;
    Extensions extns = new Extensions();
    
    
    
    /**
     * Sets Bad Since Date.
     */
    public void setBadSinceDate(Date d) {
        // Setting modified means the cached encoding in ASN1Object is rebuilt on the next use.
        modified = true;
        bdate = new Date(d.getTime());
    }
    
    
    
    /**
     * Gets Bad Since Date.
     */
    public Date getBadSinceDate() {
        return bdate == null ? null : new Date(bdate.getTime());
    }
    
    
    
    
    /**
     * The live Extensions object is returned, so a change made through it does not set modified.
     */
    public Extensions getExtensions() {
        return extns;
    }
    
    
    
    /**
     * Returns extensionValue of specified oid.
     * @param      oid     Extension oid
     * @return     extensionValue
     */
    public byte[] getExtensionValue(String oid) {
        return extns.getExtensionValue(oid);
    }
    
    
    
    /**
     * Adds an extension.
     * This method does not perform any validity check on the
     * parameters.
     */
    public void addExtension(Extension extn) {
        modified = true;
        extns.add(extn);
    }
    
    
    
    /**
     * Sets a revocation reason value.
     */
    public void setReason(int val) {
        modified = true;
        if(reason == null)
            reason = new ReasonFlags();
        
        reason.set(val);
    }
    
    
    
    /**
     * Tests the specified reason.
     */
    public boolean isAReason(int query) {
        if(reason == null)
            return false;
        
        return reason.isAReason(query);
    }
    
    
    
    /**
     * Gets a boolean array of revocation reasons.
     */
    public boolean[] getReason() {
        if(reason == null)
            return null;
        
        return reason.getReason();
    }
    
    
    
    /**
     * Gets a revocation reason value contained in this object,
     * or 0 if no reason is set.
     *
     * @return a revocation reason value.
     * @see ReasonFlags
     */
    public int getReasonAsInt() {
        // 0 is returned both when no reason is set and when ReasonFlags itself reports 0.
        if(reason == null)
            return 0;
        
        return reason.getReasonAsInt();
    }
    
    
    
    /**
     * Queries the first enabled reason.
     */
    public int getFirstReason() {
        if(reason == null)
            return 0;
        return reason.getFirstReason();
    }
    
    
    
    /**
     * Sets certificate template information from a certificate to this object.
     */
    public void setFromCertificate(X509CertImpl cert) {
        modified = true;
        tmpl.setFromCertificate(cert);
    }
    
    
    
    /**
     * Sets a certificate serial number.
     */
    public void setSerial(BigInteger serial) {
        modified = true;
        tmpl.setSerialNumber(serial);
    }
    
    
    
    
    /**
     * Gets the certificate detail.
     */
    public CertTemplate getDetail() {
        return tmpl;
    }
    
    
    
    /**
     * Gets the certificate serial number.
     */
    public BigInteger getSerial() {
        return tmpl.getSerialNumber();
    }
    
    
    
    /**
     * The field order is template, reason, badSinceDate, extensions, and decode() reads them in
     * the same order.
     */
    public void encode(ASN1Encoder enc) throws ASN1Exception {
        int id = enc.encodeSequence();
        
        enc.encodeAny(tmpl.getEncoded());
        if(reason != null)
            reason.encode(enc);
        if(bdate != null)
            enc.encodeGeneralizedTime(bdate);
        if(extns.size() > 0)
            extns.encode(enc);
        
        enc.endOf(id);
    }
    
    
    
    /**
     * modified is not touched here.
     */
    public void decode(ASN1Decoder dec) throws ASN1Exception {
        int id = dec.decodeSequence();
        
        tmpl.decode(dec);
        
        // 3: BIT STRING
        if(dec.nextIsOptional(3)) {
            reason = null;
        } else {
            if(reason == null)
                reason = new ReasonFlags();
            
            reason.decode(dec);
        }
        
        // 24: GeneralizedTime
        if(dec.nextIsOptional(24)) {
            bdate = null;
        } else {
            bdate = dec.decodeGeneralizedTime();
        }
        
        // When the extensions are absent they are cleared, so none are left over from an earlier
        // decode.
        if(dec.nextIsOptional(0x10)) {
            extns.clear();
        } else
            extns.decode(dec);
        
        dec.endOf(id);
    }
    
}
