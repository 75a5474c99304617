package com.lordara.pkix.cmp;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;

import java.util.Vector;

/**
 * This class encapsulates a PollRepContent which is in the PKIBody.
 * <pre>
 *  PollRepContent ::= SEQUENCE OF SEQUENCE {
 *      certReqId              INTEGER,
 *      checkAfter             INTEGER,  -- time in seconds
 *      reason                 PKIFreeText OPTIONAL
 *  }
 * </pre>
 */
public class PollRepContent implements ASN1Type {
    
    /**
     * The vector holds SinglePollRep elements in insertion order, and encode() writes them in that
     * order.
     */
    private Vector reps = new Vector(2);
    
    
    
    /**
     *  The invalid cert request id for PollReqContent.
     */
    public static final int INVALID_CERTREQ_ID = -1;
    
    
    
    /**
     * Empty constructor for decoding.
     */
    public PollRepContent() {}
    
    
    
    /**
     * Constructor.
     * @param r a poll response component.
     */
    public PollRepContent(SinglePollRep r) {
        reps.addElement(r);
    }
    
    
    
    /**
     * Constructor.
     * @param r a poll response component array.
     */ 
    public PollRepContent(SinglePollRep[] r) {
        // A null array throws, and null elements are stored as they are and fail later in
        // encode().
        for(int i=0; i<r.length; i++) {
            reps.addElement(r[i]);
        }
    }
    
    
    
    
    /**
     * Returns the size of this PollRepContent.
     * @return the size of this PollRepContent.
     */
    public int size() {
        return reps.size();
    }
    
    
    
    
    /**
     * Gets the SinglePollRep that corresponds to the given index from this.
     * @param idx zero based index of this PollRepContent.
     * @return SinglePollRep that corresponds to the index.
     */
    public SinglePollRep getPollRep(int idx) {
        // An out-of-range index, including any index on an empty content, returns null.
        if (idx < 0 || idx > reps.size() - 1 ) {
            return null;
        }
        return (SinglePollRep) reps.elementAt(idx);
    }
    
    
    
    /**
     * Adds a component to this PollRepContent.
     * @param r a single poll response component.
     */
    public void add(SinglePollRep r) {
        reps.addElement(r);
    }
    
    
    
    /**
     * Nothing stops an empty content from being encoded; it becomes an empty SEQUENCE OF.
     */
    public void encode(ASN1Encoder enc) throws ASN1Exception {
        int id = enc.encodeSequenceOf();
        
        for(int i=0; i<reps.size(); i++) {
            SinglePollRep spr = (SinglePollRep)reps.elementAt(i);
            spr.encode(enc);
        }
        
        enc.endOf(id);
    }
    
    
    
    public void decode(ASN1Decoder dec) throws ASN1Exception {
        int id = dec.decodeSequenceOf();
        // Any earlier entries are dropped before decoding.
        reps.removeAllElements();
        
        while(!dec.endOf(id)) {
            SinglePollRep spr = new SinglePollRep();
            spr.decode(dec);
            reps.addElement(spr);
        }
    }
}
