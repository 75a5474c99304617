package com.lordara.pkix.cmp.crmf;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.GeneralName;
import com.lordara.pkix.cmp.client.USIMAdapter;
import com.lordara.provider.crypto.rsa.RSAAutoSignature;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

/**
 * The CertRequest needs to be checked for proof of possession. The value
 * of this member (ProofOfPossession) is the PoP value produced by
 * the requester (client).
 * <pre>
 *    ProofOfPossession ::= CHOICE {
 *       raVerified        [0] NULL,
 *       -- used if the RA has already verified that the requester is in
 *       -- possession of the private key
 *       signature         [1] POPOSigningKey,
 *       keyEncipherment   [2] POPOPrivKey,
 *       keyAgreement      [3] POPOPrivKey }
 *  </pre>
 * A ProofOfPossession for an RSA key, where the public key algorithm
 * does not support signature or any other use (e.g., keyEncipherment),
 * is to use POPOPrivKey.agreeMAC.
 * If the keyAgreement alternative syntax is used, the RA should take
 * the special care that the RA must take to populate the CMP PKIHeader
 * field for authentication of the certificate response message.
 */
public class ProofOfPossession
  implements ASN1Type
{
    /**
     * The flag that indetifies the choice is the subsequent message with
     * a type of encrCert. <code>encrCert</code> is used to command the
     * CA to send the new certificate encrypted in the response message.
     */
    public static final int SUBSEQMSG_ENC_CERT = 0;
    /**
     * The flag that indetifies the choice is the subsequent message with
     * a type of challengeResp. <code>challengeResp</code> is used to
     * command the CA that the requester (client) is to be challenged.
     */
    public static final int SUBSEQMSG_CHALLENGE_RESP = 1;
    /**
     * The flag that indentifies the choice the RA has been verified.
     */
    public static final int RA_VERIFIED = 0;
    /**
     * The flag that indetifies the choice is the signing key.
     */
    public static final int SIGNATURE = 1;
    /**
     * The flag that indetifies the choice is the key encipherment private
     * key.
     */
    public static final int KEY_ENCIPHERMENT = 2;
    /**
     * The flag that indetifies the choice is the key agreement private key.
     */
    public static final int KEY_AGREEMENT = 3;
    /**
     * The flag that indentifies the choice is the key encipherment private
     * key.
     */
    public static final int POP_KEY_ENCIPHERMENT = 2;
    /**
     * The flag that indentifies the choice is the key agreement private
     * key.
     */
    public static final int POP_KEY_AGREEMENT = 3;


    /*
     * The array of tags for the choice of this data.
     */
    private static int[] taglist = {
	0x80, 0xA1, 0xA2, 0xA3
    };
    private int selected=-1;
    private POPOSigningKey signKey;
    private POPOPrivKey popPrivKey;

    public ProofOfPossession() {
	signKey = new POPOSigningKey();
	popPrivKey = new POPOPrivKey();
    }

    /**
     * Encode this ProofOfPossession with the specified ASN1Encoder.
     * @param enc the specified ASN1Encoder.
     */
    public void encode(ASN1Encoder enc)
      throws ASN1Exception
    {
        // The choice index passed here is fixed at 0; the actual tag is chosen below through
        // nextIsImplicit or encodeExplicit from selected.
        enc.encodeChoice(0, taglist);
        // raVerified is written as an implicitly tagged NULL, [0] with no content.
        if (selected == RA_VERIFIED) {
            enc.nextIsImplicit(ASN1Tag.makeContextTag(selected));
            enc.encodeNull();
        } else if (selected == SIGNATURE) {
            // The signature branch is encoded before the implicit tag is set, so the nested
            // getEncoded call cannot consume the pending implicit tag.
            byte[] d = signKey.getEncoded();
            enc.nextIsImplicit(ASN1Tag.makeContextTag(selected));
            enc.encodeAny(d);
        } else if (selected == KEY_ENCIPHERMENT || selected == KEY_AGREEMENT) {
            // keyEncipherment and keyAgreement share one POPOPrivKey, wrapped in an explicit [2]
            // or [3] tag.
            int exp = enc.encodeExplicit(ASN1Tag.makeExplicitTag(selected));
            popPrivKey.encode(enc);
            enc.endOf(exp);
        } else {
            // selected starts at -1, so encoding before any setter or decode fails here.
            throw new ASN1Exception("Unexpected Choice Alternative: " + selected);
        }
    }



    /**
     * Decode this ProofOfPossession from the specified ASN1Decoder.
     * @param dec the specified ASN1Decoder.
     */
    public void decode(ASN1Decoder dec)
      throws ASN1Exception
    {
        int exp=0;
        // taglist holds the full tag bytes: 0x80 is primitive [0] for the NULL, 0xA1 to 0xA3 are
        // constructed [1] to [3].
        int tag = dec.decodeChoice(taglist);
        if (tag == 0)
            throw new ASN1Exception("Unexpected tag");
        if (tag == taglist[0]) {
            dec.nextIsImplicit(tag);
            dec.decodeNull();
            selected = RA_VERIFIED;
        }
        else if(tag == taglist[1]) {
            dec.nextIsImplicit(tag);
            signKey.decode(dec);
            selected = SIGNATURE;
        }
        else if(tag == taglist[2]) {
            exp = dec.decodeExplicit(tag);
            popPrivKey.decode(dec);
            dec.endOf(exp);
            selected = KEY_ENCIPHERMENT;
        }
        else { // (tag == taglist[3])
            exp = dec.decodeExplicit(tag);
            popPrivKey.decode(dec);
            dec.endOf(exp);
            selected = KEY_AGREEMENT;
        }
    }

    /**
     * Returns the type of POP.
     * @return the tag(type).
     */
    public int getPOPType() {
	return selected;
    }

    /**
     * Returns the requester's public key if the POP is a signature.
     * @return the public key, <code>null</code> otherwise.
     */
    public PublicKey getPublicKey() {
	// Only the signature alternative carries a public key; every other alternative gives null.
	if (selected == SIGNATURE &&
	    signKey.ski != null) {
	    return signKey.ski.pubki.getPublicKey();
	}
	return null;
    }

    public AuthInfo getAuthInfo() {
	if (selected == SIGNATURE &&
	    signKey.ski != null) {
	    return signKey.ski.authInfo;
	}
	return null;
    }

    /**
     * Returns the type of the private key the requester (client) submits.
     * @return the tag(type).
     */
    public int getPOPofPrivKeyType() {
	// Returns -1 unless the POP is one of the two private key alternatives; otherwise the inner
	// choice is 0 for the encrypted key, 1 for a subsequent message, 2 for the DH MAC.
	if (selected == KEY_ENCIPHERMENT ||
	    selected == KEY_AGREEMENT) {
	    return popPrivKey.selected;
	}
	return -1;
    }

    /**
     * Returns the RSA encrypted private key the requester (client)
     * submits.
     * @return the re encrypted private key.
     */
    public byte[] getEncryptedKey() {
	if (selected != KEY_ENCIPHERMENT &&
	    selected != KEY_AGREEMENT) return null;
	// bitStr is shared by the encrypted key and the DH MAC, so the inner choice tells which one it
	// holds.
	if (popPrivKey.selected != POPOPrivKey.THIS_MSG) return null;
	return popPrivKey.bitStr.getAsByteArray();
    }

    /**
     * Returns the type of the subsequent message the requester (client)
     * submits.
     * @return the tag(type).
     */
    public int getSubSequentMsgType() {
	if (selected != KEY_ENCIPHERMENT &&
	    selected != KEY_AGREEMENT) return -1;
	// subSeqMsg is only meaningful when the inner choice is SUBSEQ_MSG.
	if (popPrivKey.selected != POPOPrivKey.SUBSEQ_MSG) return -1;
	return popPrivKey.subSeqMsg;
    }

    /**
     * Returns the DiffieHellman MAC value (password based) the requester
     * (client) submits.
     * @return the MAC value.
     */
    public byte[] getDHMAC() {
	if (selected != KEY_ENCIPHERMENT &&
	    selected != KEY_AGREEMENT) return null;
	if (popPrivKey.selected != POPOPrivKey.DHMAC) return null;
	return popPrivKey.bitStr.getAsByteArray();
    }

    // PoP Set functions
    /**
     * Sets the RA verified flag only.<p>
     */
    public void setRAVerified() {
	// Only the outer choice changes; earlier signature or private key data stays in place but is
	// not encoded.
	selected = RA_VERIFIED;
    }

    /**
     * Sets the signature. If the subject has an authenticated distinguished
     * name or GeneralName, the CA must use this value in the
     * <code>use</code> field of the certificate response message.
     * @param sender the subject's real name.
     * @param pubKey the requester's public key.
     * @exception InvalidKeyException a requester's key specified could not
     *            be deivable.
     */
     public void setSignature(GeneralName sender, PublicKey pubKey)
       throws InvalidKeyException
     {
        // itsModified is called first so the POPOSigningKey drops its cached encoding before ski
        // is changed.
        signKey.itsModified();
        signKey.ski.authInfo.sender = sender;
        signKey.ski.authInfo.selected = AuthInfo.SENDER;
        signKey.ski.pubki.setPublicKey(pubKey);
        selected = SIGNATURE;
     }

    /**
     * Sets the signature as a PKMAC value. This will be generated by the
     * requester before submitting to the CA.
     * @param mac the PKMAC value generated in advance.
     * @param pubKey the requester's public key.
     * @exception InvalidKeyException a requester's key specified could not
     *            be deivable.
     */
    public void setSignature(PKMACValue mac, PublicKey pubKey)
      throws InvalidKeyException
    {
	signKey.itsModified();
	signKey.ski.authInfo.pMac = mac;
	signKey.ski.authInfo.selected = AuthInfo.PUBLICKEY_MAC;
	signKey.ski.pubki.setPublicKey(pubKey);
	selected = SIGNATURE;
    }

    /**
     * Actually signs the POPOSigningKeyInput sequence. The algorithm
     * identifier is needed to describe the signing method used by
     * a POPO alternative SIGNATURE.
     * @param key the requester's private key for signing purpose.
     * @param ai the signing algorithm identifier.
     * @exception InvalidKeyException a requester's key specified could not
     *            be deivable.
     * @exception NoSuchAlgorithmException a signing algorithm specified
     *            could not be found.
     * @exception SignatureException a signing operation failed.
     */
    public void signSignature(PrivateKey key, AlgorithmID ai)
      throws InvalidKeyException, NoSuchAlgorithmException,
        SignatureException
    {
        // With no provider given, "Lordara" is used.
        signSignature(key, ai, "Lordara");
    }



    public void signSignature(PrivateKey key, AlgorithmID ai, String provider)
      throws InvalidKeyException, NoSuchAlgorithmException,
        SignatureException
    {
      try {
        // The data signed is the DER encoding of the POPOSigningKeyInput, so it must be filled in
        // with setSignature before signing.
        signSignature(key, ai, provider, signKey.ski.getEncoded());
      }
      catch(ASN1Exception ex) {
        throw new SignatureException(ex.toString());
      }
    }
    /**
     * Signs the given data and stores the signature in the POPOSigningKey.
     *
     * @param key PrivateKey
     * @param ai AlgorithmID
     * @param provider String
     * @param data byte[]
     * @throws SignatureException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     */
    public void signSignature(PrivateKey key, AlgorithmID ai,
                              String provider, byte[] data)
      throws InvalidKeyException, NoSuchAlgorithmException,
        SignatureException
    {
        Signature sig = null;
	try {
	    sig = Signature.getInstance(ai.getAlgName(), provider);
	} catch(NoSuchProviderException e ) {
	    // A missing provider is reported as a missing algorithm so callers only deal with the
	    // declared exceptions.
	    throw new NoSuchAlgorithmException( e.toString() );
	}
        // The algorithm is cloned so later changes to the caller's AlgorithmID do not alter the
        // stored one.
        signKey.algId = (AlgorithmID)ai.clone();
        sig.initSign(key);
        sig.update( data );
        signKey.signature.setByteArray(sig.sign());
        selected = SIGNATURE;
    }

    /**
     * Signs the POPOSigningKeyInput sequence through the USIM adapter.
     *
     * @param usimAdap USIMAdapter
     * @param ai AlgorithmID
     * @param isUseBufferPrivKey boolean
     * @throws SignatureException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     */
    public void signSignature(USIMAdapter usimAdap, AlgorithmID ai,
                              boolean isUseBufferPrivKey)
      throws InvalidKeyException, NoSuchAlgorithmException,
        SignatureException
    {
      try {
        signKey.algId = (AlgorithmID)ai.clone();
        // As with the key based overload, the signature covers the encoded POPOSigningKeyInput,
        // which must be set before this call.
        byte[] data = signKey.ski.getEncoded();
        byte[] signData = usimAdap.sign(ai, data, isUseBufferPrivKey);
        signKey.signature.setByteArray(signData);
        selected = SIGNATURE;
      }
      catch(NoSuchProviderException ex) {
        throw new SignatureException(ex.toString());
      }
      catch(ASN1Exception ex) {
        throw new SignatureException(ex.toString());
      }
    }

    public boolean verifySignature(PublicKey key)
      throws InvalidKeyException, NoSuchAlgorithmException,
        SignatureException
    {
      try {
	return verifySignature(key, signKey.ski.getEncoded());
      } catch (ASN1Exception ex) {
	ex.printStackTrace();
	throw new SignatureException(ex.toString());
      }
    }

    /**
     * Verifies the POPOSigningKey sequence.
     * @param key the requester's public key for verifying purpose.
     * @return true if the signature is verified, false otherwise.
     * @exception InvalidKeyException a requester's key specified could not
     *            be deivable.
     * @exception NoSuchAlgorithmException a signature algorithm given
     *            could not be found.
     * @exception SignatureException a verifying operation failed.
     */
    public boolean verifySignature(PublicKey key, String provider)
      throws InvalidKeyException, NoSuchAlgorithmException,
        SignatureException
    {
      try {
	return verifySignature(key, provider, signKey.ski.getEncoded());
      } catch (ASN1Exception ex) {
	throw new SignatureException(ex.toString());
      }
    }

    /**
     * verifySignature
     *
     * @param key PublicKey
     * @param data byte[]
     * @return boolean
     * @throws SignatureException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     */
    public boolean verifySignature(PublicKey key, byte[] data)
        throws InvalidKeyException, NoSuchAlgorithmException,
        SignatureException
    {
        // Only the part before "with" is passed on, so "SHA1withRSA" becomes "SHA1" for
        // RSAAutoSignature.
        String alg = signKey.algId.getAlgName();
        int pos = alg.indexOf("with");
        if (pos != -1) {
            alg = alg.substring(0, pos);
        }

        RSAAutoSignature auto = new RSAAutoSignature(key, data,
                                                     signKey.signature.
                                                     getAsByteArray(), alg);
        return auto.verify();
    }
    /**
     * The provider argument is not used here; verification always goes through RSAAutoSignature.
     */
    public boolean verifySignature(PublicKey key, String provider, byte[] data)
      throws InvalidKeyException, NoSuchAlgorithmException,
        SignatureException
    {
        RSAAutoSignature auto=null;
        try {
	  String alg = signKey.algId.getAlgName();
            int pos = alg.indexOf("with");
            if (pos != -1) {
              alg = alg.substring(0, pos);
            }

	  auto = new RSAAutoSignature(key, data, signKey.signature.getAsByteArray(), alg);
      } catch (Exception e ) {
	  throw new NoSuchAlgorithmException( e.toString() );
      }
       return auto.verify();
    }

    /**
     * Sets the password based encrypted key (agreeMAC) the RA should
     * decrypt. Even if this POP is used for the key agreement, the
     * POPoSigningKey sequence does not care. Don't forget to set the
     * PKIFreeText and the extraCerts for the further use whenever settings
     * this ProofOfPossession.
     * @param popType <code>KEY_ENCIPHERMENT</code> or
     *        <code>KEY_AGREEMENT</code>.
     * @param encKey the RAC encrypted value of the private key.
     */
    public void setPOPThisMsg(int popType, byte[] encKey) {
	// popType is stored as given; it should be KEY_ENCIPHERMENT or KEY_AGREEMENT so that encode
	// writes the private key branch.
	popPrivKey.bitStr.setByteArray(encKey);
	popPrivKey.selected = POPOPrivKey.THIS_MSG;
	selected = popType;
    }

    /**
     * Sets the flag for sending the certificate in the next message.
     * This method is provided for the sake of the safe usage of this
     * POPOPrivKey sequence.
     * @param popType <code>KEY_ENCIPHERMENT</code> or
     *        <code>KEY_AGREEMENT</code>.
     * @param msgType the <code>SUBSEQMSG_ENC_CERT</code> or <code>
     *        SUBSEQMSG_CHALLENGE_RESP</code>.
     */
    public void setPOPSubSeqMsg(int popType, int msgType) {
	// msgType is SUBSEQMSG_ENC_CERT (0) or SUBSEQMSG_CHALLENGE_RESP (1).
	popPrivKey.subSeqMsg = msgType;
	popPrivKey.selected = POPOPrivKey.SUBSEQ_MSG;
	selected = popType;
    }

    /**
     * Sets the Diffie-Hellman MAC value as the proof of possession.
     */
    public void setPOPDHMac(int popType, byte[] mac) {
	popPrivKey.bitStr.setByteArray(mac);
	popPrivKey.selected = POPOPrivKey.DHMAC;
	selected = popType;
    }
}
