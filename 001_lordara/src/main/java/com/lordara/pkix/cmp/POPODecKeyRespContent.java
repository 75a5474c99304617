package com.lordara.pkix.cmp;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;

import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represents the POP response content data.
 * <pre>
 * POPODecKeyRespContent ::= SEQUENCE OF INTEGER
 * </pre>
 */
public class POPODecKeyRespContent implements ASN1Type {
    
    //constructors
    
    /**
     * Constructs a POPODecKeyRespContent.
     */
    public POPODecKeyRespContent() {
    }
    
    
    
    //public methods
    
    /**
     * Adds a Integer to this challenge response.
     * @param rep a BigInteger containing the random number.
     */
    public void add(BigInteger rep) {
        challs.addElement(rep);
    }
    
    
    
    /**
     * Returns the size of this POPODecKeyRespContent.
     * @return the size of this POPODecKeyRespContent.
     */
    public int size() {
        return challs.size();
    }
    
    
    
    /**
     * Returns an enumeration of BigIntegers of this POPODecKeyRespContent.
     * @return an enumeration of BigIntegers.
     */
    public Enumeration elements() {
        return challs.elements();
    }
    
    
    
    /**
     * Clear this POPODecKeyRespContent.
     */
    public void clear() {
        challs.removeAllElements();
    }
    
    
    
    /**
     * Returns the random number at the given index of this
     * response contains.
     * @param i the number which is to be checked.
     * @return contents of the given challenge.
     */
    public BigInteger elementAt(int i) {
        // An out-of-range index returns null instead of throwing.
        if (i < 0 || i >= challs.size())
            return null;
        
        return (BigInteger) challs.elementAt(i);
    }
    
    
    
    /**
     * Each element is written as a plain INTEGER in insertion order, matching the order in which
     * challenges were added.
     */
    public void encode(ASN1Encoder enc) throws ASN1Exception {
        int id = enc.encodeSequenceOf();
        
        for(int i=0; i<challs.size(); i++) {
            BigInteger num = (BigInteger)challs.elementAt(i);
            enc.encodeInteger(num);
        }
        
        enc.endOf(id);
    }
    
    
    
    public void decode(ASN1Decoder dec) throws ASN1Exception {
        BigInteger num = null;
        int id = dec.decodeSequenceOf();
        // Decoding replaces the contents; integers are kept in wire order.
        challs.removeAllElements();
        
        while(!dec.endOf(id)) {
            num = dec.decodeInteger();
            challs.addElement(num);
        }
    }
    
    
    
    //private data
    
    private Vector challs = new Vector();
    
    
}
