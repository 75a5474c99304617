package com.lordara.pkix.cmp.crmf;

import com.lordara.asn1.ASN1BitString;
import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;

/**
 * ProofOfPrivateKey ASN.1 element.
 * This is a CHOICE. There are 3 choices:
 *   0 - Implicit BIT STRING of Encrypted Certificate
 *   1 - INTEGER
 *   2 - Implicit BIT STRING of MAC Protected Certificate
 *
 *
 *  ProofOfPrivateKey(POPOSigningKey)
 *
 *  ProofOfPrivateKey ::= CHOICE {
 *             thisMessage       [0] BIT STRING,         -- Deprecated
 *              -- possession is proven in this message (which contains the certificate request)
 *              --              The fields in POPOSigningKeyInput must
 *              -- exactly match the syntax of CertTemplate; if
 *              -- subsequentMessage is used, then poposkInput must be
 *              -- omitted
 *
 *               subsequentMessage [1] SubsequentMessage,
 *              -- possession will be proven in a subsequent message
 *
 *		   dHMAC		[2] Implicit BIT STRING
 *              -- for keys that only have decipherment capability
 *			   }
 *
*/
public class POPOPrivKey implements ASN1Type {

    /**
     * bitStr serves both THIS_MSG and DHMAC; subSeqMsg is used only for SUBSEQ_MSG.
     */
    protected ASN1BitString bitStr = new ASN1BitString();
    protected int subSeqMsg;
    public static final int THIS_MSG = 0;
    public static final int SUBSEQ_MSG = 1;
    public static final int DHMAC = 2;
    /**
     * Values for subSeqMsg, separate from the choice indices above even though the numbers
     * overlap.
     */
    public static final int ENCRYPTED_CERT = 0;
    public static final int CHALLENGE_RESP = 1;

    // Context-specific tags [0], [1], [2]
    private int[] taglist =  {
          128,
          129,
          130,
    };

    /**
     * -1 means no alternative chosen; encode then throws.
     */
    protected int selected = -1;

    /** Constructs a new empty ProofOfPrivateKeyElement.	*/
    protected POPOPrivKey() {
        super();
    }

    /** PROOF OF POSSESSION AGAINST THE CORRESPONDING PRIVATE KEY **/

    public void encode(ASN1Encoder enc) throws ASN1Exception {
        enc.encodeChoice(0, taglist);
        // The context tag is 0x80 ORed with the index, e.g. DHMAC 2 gives 0x82, which is 130,
        // matching taglist[2].
        enc.nextIsImplicit(0x80 | selected);

        if( selected == THIS_MSG || selected == DHMAC) {
            enc.encodeBitString(bitStr);
        } else if (selected == SUBSEQ_MSG) {
            enc.encodeInteger(this.subSeqMsg);
        } else {
            throw new ASN1Exception(
                    "Unexpected Choice Alternative: " + this.selected);
        }


    }

    public void decode(ASN1Decoder dec) throws ASN1Exception {

        int tag = dec.decodeChoice(this.taglist);

        // A tag of 0 means none of the three alternatives matched.
        if(tag == 0)
          throw new ASN1Exception("Unexpected tag");

        dec.nextIsImplicit(tag);
        if(tag == taglist[0]) {
            bitStr = dec.decodeBitString();
            selected = THIS_MSG;
        }else if(tag == taglist[1]) {
            subSeqMsg = dec.decodeIntegerAsInt();
            selected = SUBSEQ_MSG;
        }else if(tag == taglist[2]) {
            bitStr = dec.decodeBitString();
            selected = DHMAC;
        }
    }
}
