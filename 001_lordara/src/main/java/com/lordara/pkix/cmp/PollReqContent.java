package com.lordara.pkix.cmp;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;

import java.util.Vector;

/**
 * This class encapsulates the PKI message body Poll Request type.
 * <pre>
 *  PollReqContent ::= SEQUENCE OF SEQUENCE {
 *      certReqId          INTEGER }
 * </pre>
 */
public class PollReqContent implements ASN1Type {
    
    private Vector ids = new Vector(2);
    
    
    
    /**
     *  The invalid cert request id for PollReqContent.
     */
    public static final int INVALID_CERTREQ_ID = -1;
    
    
    
    /**
     * Constructor. Note that this does not automatically add a cert request id.
     */
    public PollReqContent() {}
    
    
    
    /**
     * Constructs a PollReqContent from cert ids.
     * @param certReqIds array of the cert request id integer.
     */
    public PollReqContent(int[] certReqIds) {
        for(int j=0; j<certReqIds.length; j++) {
            ids.addElement(new Integer(certReqIds[j]));
        }
    }
    
    
    
    
    /**
     * Returns the size of this PollReqContent.
     * @return the size of this PollReqContent.
     */
    public int size() {
        return ids.size();
    }
    
    
    
    /**
     * Gets the cert request id that corresponds to the given index from this.
     * @param idx zero based index of this PollReqContent.
     * @return cert request id that corresponds to the index.
     */
    public int getCertReqID(int idx) {
        // An out-of-range index returns -1 (INVALID_CERTREQ_ID), which cannot be told apart from a
        // stored id of -1.
        if (idx < 0 || idx > ids.size() - 1)
            return INVALID_CERTREQ_ID;
        return ((Integer) ids.elementAt(idx)).intValue();
    }
    
    
    
    /**
     * Adds a cert request id.
     */
    public void addCertReqID(int certReqId) {
        ids.addElement(new Integer(certReqId));
    }
    
    
    
    public void encode(ASN1Encoder enc) throws ASN1Exception {
        int id = enc.encodeSequenceOf();
        
        for(int i=0; i<ids.size(); i++) {
            // Each id is wrapped in its own inner SEQUENCE, as the syntax requires, and is not
            // written as a bare INTEGER.
            int id2 = enc.encodeSequence();
            Integer certReqId = (Integer)ids.elementAt(i);
            enc.encodeInteger(certReqId.intValue());
            enc.endOf(id2);
        }
        
        enc.endOf(id);
    }
    
    
    
    public void decode(ASN1Decoder dec) throws ASN1Exception {
        int id = dec.decodeSequenceOf();
        ids.removeAllElements();
        
        while(!dec.endOf(id)) {
            // Each inner SEQUENCE must be closed before the next element; ids that do not fit in
            // an int fail in decodeIntegerAsInt().
            int id2 = dec.decodeSequence();
            int certReqId = dec.decodeIntegerAsInt();
            ids.addElement(new Integer(certReqId));
            dec.endOf(id2);
        }
    }
}
