package com.lordara.pkix.cmp.crmf;

import com.lordara.asn1.ASN1BitString;
import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.useful.ASN1Object;
import com.lordara.asn1.useful.AlgorithmID;

/**
      POPOSigningKey ::= SEQUENCE { -- Used to bind a KeyId to a
								   -- signature key to generate a
								   -- SignKeyPairTypes
		poposkInput         [0] POPOSigningKeyInput OPTIONAL,
		algorithmIdentifier     AlgorithmIdentifier,
		signature               BIT STRING }
*/
public class POPOSigningKey extends ASN1Object {

    protected POPOSigningKeyInput ski;

    protected AlgorithmID algId;
    protected ASN1BitString signature;

    /** Constructs a new empty ProofOfPrivateKey Key element.	*/
    protected POPOSigningKey() {
        // ski starts non-null, so encode writes poposkInput unless decode found it absent or a
        // subclass cleared it.
        ski = new POPOSigningKeyInput();
        algId  = new AlgorithmID();
        signature = new ASN1BitString();
    }

    /**
     * Marks the cached encoding stale after fields are changed from outside.
     */
    public void itsModified() {
        modified = true;
    }

    /** PROOF OF POSSESSION AGAINST THE CORRESPONDING PRIVATE KEY **/

    public void encode(ASN1Encoder enc) throws ASN1Exception {
        int id = enc.encodeSequence();
        // poposkInput is optional and implicitly tagged [0]; algId and signature are always
        // written.
        if (this.ski != null) {
            enc.nextIsImplicit(ASN1Tag.makeContextTag(0));
            this.ski.encode(enc);
        }
        algId.encode(enc);
        enc.encodeBitString(signature);

        enc.endOf(id);
    }

    public void decode(ASN1Decoder dec) throws ASN1Exception {
        int id = dec.decodeSequence();

        // When [0] is absent, ski is set to null so a later encode omits it too.
        if (!dec.nextIsOptional(ASN1Tag.makeExplicitTag(0))) {
            if(this.ski==null)this.ski = new POPOSigningKeyInput();
            dec.nextIsImplicit(ASN1Tag.makeContextTag(0));
            this.ski.decode(dec);
        }else{
        	this.ski=null;
        }
        algId.decode(dec);
        signature = dec.decodeBitString();


        dec.endOf(id);
    }
}
