/*
 * Computes and checks a password-based MAC over a public key's encoded form, and carries the
 * algorithm identifier and MAC bytes as a SEQUENCE. The MAC-building constructor gets a
 * "PasswordBasedMac" engine from the "LordaraPKIX" provider and uses a default PBMParameter. It
 * embeds that parameter's encoding in algId under OID 1.2.840.113533.7.66.13 and stores the result
 * in value. verify rebuilds the parameter from the stored algId, recomputes the MAC with the given
 * key, and compares it with value. Encode and decode handle algId first, then the BIT STRING.
 */
package com.lordara.pkix.cmp.crmf;

import com.lordara.asn1.ASN1BitString;
import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.useful.ASN1Object;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.cryptox.Mac;
import com.lordara.pkix.cmp.PBMParameter;
import com.lordara.provider.pkix.mac.CMPMacKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Arrays;

/**
 * PKMACValue ::= SEQUENCE
 * {
 *   algId  AlgorithmIdentifier,
 *   -- algorithm value shall be PasswordBasedMac 1.2.840.113533.7.66.13
 *   -- parameter value is PBMParameter
 *   value  BIT STRING
 * }
 *
 */
public class PKMACValue extends ASN1Object {
    private AlgorithmID algId;
    private ASN1BitString value;

    /**
     * Both fields start non-null, so decode can fill algId in place and encode never meets a null
     * member.
     */
    public PKMACValue() {
        algId = new AlgorithmID();
        value = new ASN1BitString();
    }

    public PKMACValue(byte[] mackey, PublicKey pubKey) throws
            SignatureException,
            NoSuchAlgorithmException,
            InvalidKeyException,
            InvalidAlgorithmParameterException {
            
        algId = new AlgorithmID();
        value = new ASN1BitString();
        
        Mac mac = null;
        try {
            // A missing provider surfaces to the caller as SignatureException, matching the
            // declared throws list.
            mac = Mac.getInstance("PasswordBasedMac", "LordaraPKIX");
        } catch(NoSuchProviderException ex) {
            ex.printStackTrace();
            throw new SignatureException(ex.toString());
        }

        try {
            // Set parameter
            PBMParameter param = new PBMParameter();
            // The same param object is encoded into algId and then used to initialise the MAC, so
            // the stored parameters are exactly the ones the MAC was computed with.
            algId = new AlgorithmID("1.2.840.113533.7.66.13", param.getEncoded());
        
            // Initialize
            mac.init(new CMPMacKey(mackey), param);
            
            // MAC over the encoded public key
            mac.update(pubKey.getEncoded());
            
            // MAC value
            value.setByteArray(mac.doFinal());
            
            // update flag
            modified = true;
        } catch(ASN1Exception ex) {
            // ASN.1 encoding failures of the parameter are reported as SignatureException.
            throw new SignatureException(ex.toString());
        }
        
    }
    
    public boolean verify(byte[] mackey, PublicKey pubKey) throws
            SignatureException,
            NoSuchAlgorithmException,
            InvalidKeyException,
            InvalidAlgorithmParameterException {
      // Uses the same provider name that the MAC-building constructor uses.
      return verify(mackey, pubKey, "LordaraPKIX");        
    }
    
    public boolean verify(byte[] mackey, PublicKey pubKey, String provider) throws
            SignatureException,
            NoSuchAlgorithmException,
            InvalidKeyException,
            InvalidAlgorithmParameterException {
        
        Mac mac = null;
        byte[] computedMAC = null;        
        try {
            // Check algorithm
            if(!"1.2.840.113533.7.66.13".equals(algId.getAlg())) {
                throw new NoSuchAlgorithmException(algId.getAlg());
            }

            // Set parameters
            PBMParameter param = new PBMParameter(algId.getParameter());
            
            // The algorithm name comes from the stored algId, while the provider comes from the
            // caller.
            mac = Mac.getInstance(algId.getAlgName(), provider);
            mac.init(new CMPMacKey(mackey), param);
            mac.update(pubKey.getEncoded());
            computedMAC = mac.doFinal();
        } catch(ASN1Exception ex) {
            throw new SignatureException(ex.toString());
        } catch(NoSuchProviderException ex) {
            ex.printStackTrace();
            throw new SignatureException(ex.toString());        
        }
        
        // Returns true only when both arrays have the same length and identical bytes.
        return Arrays.equals(computedMAC, value.getAsByteArray());
    }

    public void setAlgorithmID(AlgorithmID ai) {
        modified = true;
        // Stores a clone, not the caller's instance.
        algId = (AlgorithmID)ai.clone();
    }

    public void setMACValue(byte[] mac) {
        modified = true;
        value.setByteArray(mac);

    }

    public AlgorithmID getMACAlg() {
        return (AlgorithmID)algId.clone();
    }

    public byte[] getMACValue() {
        // Hands out a clone, so callers cannot alter the stored MAC bytes through the returned
        // array.
        return value.getAsByteArray().clone();
    }

    /**
     * Encode the contents into the encoder.
     * @param   enc The ASN1Encoder.
     * @exception   com.lordara.asn1.ASN1Exception Thrown on failed encode.
     */
    public void encode(ASN1Encoder enc) throws ASN1Exception {
        int id = enc.encodeSequence();
        algId.encode(enc);
        enc.encodeBitString(value);
        enc.endOf(id);
    }

    /**
     * Decodes the BER representation into the element's fields.
     * @param   dec The ASN1Decoder.
     * @exception   com.lordara.asn1.ASN1Exception Thrown by failed decode.
     */
    public void decode(ASN1Decoder dec) throws ASN1Exception {
        int id = dec.decodeSequence();
        algId.decode(dec);
        // The BIT STRING object is replaced by a new one, while algId is decoded into the existing
        // instance.
        value = dec.decodeBitString();
        dec.endOf(id);
    }
}
