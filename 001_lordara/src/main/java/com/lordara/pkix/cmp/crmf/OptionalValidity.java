/*
 * Holds an optional start and end of a validity period and writes or reads them as a SEQUENCE
 * whose members are wrapped in explicit context tags [0] and [1]. The setters create a Time on
 * first use and afterwards update it in place, while null clears the field. The genTime flag
 * matters only when encoding: if set, each present date is written as GeneralizedTime from its
 * Date instead of through the Time object's own encoding. Decoding never changes genTime.
 */
package com.lordara.pkix.cmp.crmf;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.useful.Time;

import java.util.Date;

/**
 * OptionalValidity ::= SEQUENCE
 * {
 *   notBefore  [0] Time  OPTIONAL,
 *   notAfter   [1] Time  OPTIONAL
 * } -- at least one MUST be present
 *
 * Time ::= CHOICE
 * {
 *   utcTime        UTCTime,
 *   generalTime    GeneralizedTime
 * }
 */
public class OptionalValidity implements ASN1Type {
    private Time notBefore;
    private Time notAfter;
    private boolean genTime;

    public OptionalValidity() {
        notBefore = null;
        notAfter = null;
    }

    public Date getNotBefore() {
        return notBefore == null ? null : notBefore.getTime();
    }

    public Date getNotAfter() {
        return notAfter == null ? null : notAfter.getTime();
    }

    public void setNotBefore(Date t) {
        // A null Date removes the field, so encode will leave its tagged element out.
        if(t==null)            notBefore = null;
        else {
            // The existing Time is reused through setTime rather than replaced.
            if(notBefore == null)   notBefore = new Time(t);
            else                    notBefore.setTime(t);
            }

    }

    public void setNotAfter(Date t) {
        if(t==null)            notAfter = null;
        else {
            if(notAfter == null)    notAfter = new Time(t);
            else                    notAfter.setTime(t);
        }
    }

    /**
     * Sets the flag requesting GeneralizedTime encoding.
     */
    public void setForceGeneralizedTime(boolean f) {
        genTime = f;
    }

    /**
     * Returns the flag requesting GeneralizedTime encoding.
     */
    public boolean useGeneralizedTime() {
        return genTime;
    }

    /**
     * Encode the contents into the encoder.
     */
    public void encode(ASN1Encoder enc) throws ASN1Exception {
        // Holds the explicit-wrapper id and is reused for both tagged members.
        int exp=0;

        // With both dates null, nothing at all is written, not even an empty SEQUENCE.
        if(notBefore==null && notAfter==null) return;

        int id = enc.encodeSequence();
        if(notBefore != null) {
            exp = enc.encodeExplicit(ASN1Tag.makeContextTag(0));
            // The Time is bypassed here; only its Date is taken and written as GeneralizedTime.
            if(genTime)    enc.encodeGeneralizedTime(notBefore.getTime());
            else           notBefore.encode(enc);
            enc.endOf(exp);
        }

        if(notAfter != null) {
            exp = enc.encodeExplicit(ASN1Tag.makeContextTag(1));
            if(genTime)    enc.encodeGeneralizedTime(notAfter.getTime());
            else           notAfter.encode(enc);
            enc.endOf(exp);
        }
        enc.endOf(id);
    }

    /**
     * Decodes the BER representation into the element's fields.
     */
    public void decode(ASN1Decoder dec) throws ASN1Exception {
        int exp = 0;
        int id = dec.decodeSequence();
        // When the [0] element is reported absent, notBefore is cleared, so no earlier value
        // survives the decode.
        if(dec.nextIsOptional(ASN1Tag.makeExplicitTag(0))) {
            notBefore = null;
        } else {
            exp = dec.decodeExplicit(ASN1Tag.makeContextTag(0));
            // An existing Time instance is decoded into rather than replaced.
            if(notBefore == null) notBefore = new Time();
            notBefore.decode(dec);
            dec.endOf(exp);
        }

        if(dec.nextIsOptional(ASN1Tag.makeExplicitTag(1))) {
            notAfter = null;
        } else {
            exp = dec.decodeExplicit(ASN1Tag.makeContextTag(1));
            if(notAfter == null) notAfter = new Time();
            notAfter.decode(dec);
            dec.endOf(exp);
        }
        dec.endOf(id);
    }

}
