package com.lordara.pkix.cmp.crmf;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.PublicKeyInfo;

/**
 * The sequence that is signed to produce the POPOSigningKey signature.
 *
 *
 * In this implementation, the only signature mechanism, supported, is
 * RSA. Basically, the PublicKeyInfo always represents RSA public key
 * information.
 * <pre>
 *      POPOSigningKeyInput ::= SEQUENCE {
 *          authInfo           CHOICE {
 *              sender              [0] GeneralName,
 *              -- used only if an authenticated identity has been
 *              -- established for the sender (e.g., a DN from a
 *              -- previously-issued and currently-valid certificate)
 *              publicKeyMAC        PKMACValue },
 *          -- used if no authenticated GeneralName currently exists for
 *          -- the sender; publicKeyMAC contains a password-based MAC
 *          -- on the DER-encoded value of publicKey
 *          publicKey           SubjectPublicKeyInfo }  -- from CertTemplate
 *
 * </pre>
 */

public class POPOSigningKeyInput
  implements ASN1Type {

    protected AuthInfo authInfo;
    protected PublicKeyInfo pubki;

    /**
     * Both parts start empty so decode can fill them in place; callers set authInfo and pubki
     * directly before encoding.
     */
    protected POPOSigningKeyInput() {
	authInfo = new AuthInfo();
	pubki = new PublicKeyInfo();
    }

    /**
     * Encode this POPOSigningKeyInput with the specified ASN1Encoder.
     * @param enc the specified ASN1Encoder.
     */
    public void encode(ASN1Encoder enc)
    throws ASN1Exception {
	int id = enc.encodeSequence();
	authInfo.encode(enc);
	// The public key goes in as its already encoded bytes, so it is written exactly as
	// PublicKeyInfo produces it rather than re-encoded here.
	enc.encodeAny(pubki.getEncoded());
	enc.endOf(id);
    }

    /**
     * Decode this POPOSigningKeyInput from the specified ASN1Decoder.
     * @param dec the specified ASN1Decoder.
     */
    public void decode(ASN1Decoder dec)
    throws ASN1Exception {
	int id = dec.decodeSequence();
	authInfo.decode(dec);
	pubki.decode(dec);
	dec.endOf(id);
    }

    /**
     * These bytes are what gets signed and verified, so any change to encode changes every
     * signature over this sequence.
     */
    public byte[] getEncoded()
      throws ASN1Exception
    {
    	DEREncoder enc = new DEREncoder();
    	encode(enc);
    	return enc.toByteArray();
    }
}
