package com.lordara.pkix.cmp;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class defines a bundle of PKIMessages.
 * <pre>
 * PKIMessages ::= SEQUENCE SIZE (1..MAX) OF PKIMessage
 * </pre>
 */
public class PKIMessages implements ASN1Type {

    //data
    private Vector msgs = new Vector();


    /**
     * Adds a PKIMessage to this PKIMessages.
     */
    public void add(PKIMessage msg) {
        msgs.addElement(msg);
    }



    /*
     * Returns the size of this PKIMessages.
     * @return the size of this PKIMessages.
     */
    public int size() {
        return msgs.size();
    }



    /*
     * Returns an enumeration of PKIMessage of this PKIMessages.
     * @return an enumeration of PKIMessage.
     */
    public Enumeration elements() {
        return msgs.elements();
    }



    /*
     * Clear this PKIMessages.
     */
    public void clear() {
        msgs.removeAllElements();
    }



    /**
     * Each message is written through its own getEncoded() bytes, so an element that fails to
     * encode aborts the whole bundle. No size check is made here, so an empty bundle is encoded as
     * an empty SEQUENCE OF even though the syntax requires at least one message.
     */
    public void encode(ASN1Encoder enc) throws ASN1Exception {
        int id = enc.encodeSequenceOf();

        for(int j=0; j<msgs.size(); j++) {
            PKIMessage msg = (PKIMessage)msgs.elementAt(j);
            enc.encodeAny(msg.getEncoded());
        }

        enc.endOf(id);
    }



    public void decode(ASN1Decoder dec) throws ASN1Exception {
        int id = dec.decodeSequenceOf();
        // Decoding replaces any earlier content instead of appending to it.
        msgs.removeAllElements();
        PKIMessage msg = null;

        // Messages are read until the SEQUENCE OF is exhausted, and they keep their wire order.
        while(!dec.endOf(id)) {
            msg = new PKIMessage();
            msg.decode(dec);
            msgs.addElement(msg);
        }
    }



}
