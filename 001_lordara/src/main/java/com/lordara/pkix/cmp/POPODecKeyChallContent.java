package com.lordara.pkix.cmp;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.useful.ASN1Object;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.GeneralName;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;

import javax.crypto.Cipher;

/**
 * This class represents the POP challenge content data.
 * <pre>
 *  POPODecKeyChallContent ::= SEQUENCE OF Challenge
 * </pre>
 */
public class POPODecKeyChallContent implements ASN1Type
{

    /**
     * rand is used both to generate random numbers and to pad RSA encryption. It has no default,
     * so it must be set before addChallenge() is called.
     */
    private SecureRandom rand;
    private GeneralName sender;
    private MessageDigest md;
    /**
     * The owf is written only on the first challenge. Later challenges leave it out and rely on
     * that first one.
     */
    private AlgorithmID owf = (AlgorithmID)AlgorithmID.SHA1.clone();
    /**
     * rands and challenges are parallel lists: index i of each belongs to the same challenge.
     * After decode, rands holds null until that challenge is decrypted.
     */
    private ArrayList rands = new ArrayList(4);
    private ArrayList challenges = new ArrayList(4);


    /**
     * This class represents the POP challenge data.
     * <pre>
     * Challenge ::= SEQUENCE {
     *      owf                 AlgorithmIdentifier  OPTIONAL,
     *      witness             OCTET STRING,
     *      challenge           OCTET STRING }
     * </pre>
     */
    protected class Challenge implements ASN1Type
    {
        private AlgorithmID owf = new AlgorithmID();
        private byte[] witness;
        private byte[] challenge;



        /**
         * Constructs a Challenge instance.
         */
        public Challenge() { }



        /**
         * Sets the one way function algorithm.
         * @param algorithm the algorithm to be used.
         */
        public void setOwf(AlgorithmID algorithm) {
            owf = algorithm;
        }


        /**
         * Sets the witness data.
         * @param witnessData the witness data converted into byte array.
         */
        public void setWitness(byte[] witnessData) {
            witness = witnessData;
        }



        /**
         * Sets the challenge data.
         * @param challengeData the challenge data to be sent to the peer.
         */
        public void setChallenge(byte[] challengeData) {
            challenge = challengeData;
        }



        /**
         * Gets the witness data.
         * @return witness data.
         */
        public byte[] getWitness() {
            return witness;
        }



        /**
         * Gets the challenge data to be sent to the peer.
         * @return challenge data.
         */
        public byte[] getChallenge() {
            return challenge;
        }



        /**
         * owf is optional and is skipped when it is null; witness and challenge are always
         * written.
         */
        public void encode(ASN1Encoder enc) throws ASN1Exception {
            int id = enc.encodeSequence();

            if(owf != null) {
                owf.encode(enc);
            }

            enc.encodeOctetString(witness);
            enc.encodeOctetString(challenge);

            enc.endOf(id);
        }



        public void decode(ASN1Decoder dec) throws ASN1Exception {
            int id = dec.decodeSequence();

            // 16: SEQUENCE (optional owf)
            if(dec.nextIsOptional(16)) {
                // A missing owf is stored as null, so encode() will also leave it out when this
                // challenge is re-encoded.
                owf = null;
            } else {
                owf.decode(dec);
            }

            witness = dec.decodeOctetString();
            challenge = dec.decodeOctetString();

            dec.endOf(id);
        }

    }



    /**
     * The random number and sender carried inside an encrypted challenge.
     */
    protected static class Rand extends ASN1Object
    {
        BigInteger number;
        GeneralName sender;
        final POPODecKeyChallContent content;



        protected Rand(POPODecKeyChallContent content) {
            this.content = content;
        }



        /**
         * Constructs a Rand from its encoded form.
         */
        protected Rand(POPODecKeyChallContent content, byte[] encodedData) throws ASN1Exception {
            this.content = content;

            DERDecoder dec = new DERDecoder(encodedData);
            decode(dec);
            // The bytes that were received are kept as the encoding and marked unmodified, so
            // re-encoding returns exactly what was decrypted.
            encoded = encodedData;
            modified = false;
        }



        /**
         * Constructs a random number.
         */
        protected Rand(POPODecKeyChallContent content, SecureRandom random, GeneralName name) {
            this.content = content;

            // Eight random bytes are read as a signed value and then made positive. For example,
            // bytes FF..FF give -1, which becomes 1.
            byte[] t = new byte[8];
            random.nextBytes(t);
            number = new BigInteger(t);
            number = number.abs();
            sender = name;
            modified = true;
        }



        /**
         * Returns the Rand's number.
         */
        protected BigInteger getInt() {
            return number;
        }



        public void encode(ASN1Encoder enc) throws ASN1Exception {
            int id = enc.encodeSequence();
            enc.encodeInteger(number);
            sender.encode(enc);
            enc.endOf(id);
        }



        public void decode(ASN1Decoder dec) throws ASN1Exception {
            int id = dec.decodeSequence();
            number = dec.decodeInteger();
            // A sender object is created lazily so that decode works on a Rand built without a
            // name.
            if(sender == null) {
                sender = new GeneralName();
            }
            sender.decode(dec);
            dec.endOf(id);
        }



        /**
         * Two Rands are equal when both have the same non-null number.
         */
        public boolean equals(Object o) {
            if(o instanceof Rand) {
                if(number == null || ((Rand)o).number == null) {
                    return false;
                }
                return number.equals(((Rand)o).number);
            }
            return false;
        }

    }




    /**
     * Constructs a POPODecKeyChallContent instance.
     */
    public POPODecKeyChallContent() {
        // If SHA1 is unavailable, md stays null and addChallenge() will fail until setOwf()
        // supplies a digest.
        try {
            md = MessageDigest.getInstance("SHA1");
        } catch(Exception ex) {}
    }



    /**
     * Constructs a POPODecKeyChallContent instance.
     * @param random the random number generator to be used.
     * @param sender PKIMessage sender.
     */
    public POPODecKeyChallContent(SecureRandom random, GeneralName sender) {
        this();
        rand = random;
        this.sender = sender;
    }



    /**
     * Sets the random number generator.
     * @param r the random number generator.
     */
    public void setRandom(SecureRandom r) {
        rand = r;
    }



    /**
     * Sets the sender of the challenge.
     * @param s sender name.
     */
    public void setSender(GeneralName s) {
        sender = s;
    }



    /**
     * Sets the one way function algorithm's message digest.
     * @param alg the message digest algorithm.
     */
    public void setOwf(String alg) throws NoSuchAlgorithmException {
        // The owf AlgorithmID written in the first challenge names the same digest.
        md = MessageDigest.getInstance(alg);
        owf = new AlgorithmID(alg);
    }



    /**
     * Returns the raw random number of the i-th challenge.
     * @param i the index of the challenge.
     */
    public BigInteger getInt(int i) {
        // An index outside the list throws. null means the challenge has not been decrypted yet.
        Rand r = (Rand)rands.get(i);
        if(r == null) {
            return null;
        }
        return r.getInt();
    }



    /**
     * Returns the size of this POPODecKeyChallContent.
     */
    public int size() {
        return challenges.size();
    }



    /**
     * Constructs a new response according to this challenges.
     * You must decrypt every challenge before calling this method.
     */
    public POPODecKeyRespContent toResponse() {
        // Challenges that are not yet decrypted are skipped. The response can then be shorter than
        // the challenge list, and its entries no longer line up with the challenge indexes.
        POPODecKeyRespContent ret = new POPODecKeyRespContent();


        for(int i=0; i<rands.size(); i++) {
            Rand r = (Rand)rands.get(i);
            if(r == null) {
                continue;
            }
            ret.add(r.getInt());
        }

        return ret;
    }



    /**
     * Decrypts the i-th challenge with the given RSA private key.
     */
    public void decrypt(int i, PrivateKey privKey) throws InvalidKeyException {

        // A challenge that has already been decrypted is not decrypted again.
        if(rands.get(i) != null) {
            return;
        }

        Challenge c = (Challenge)challenges.get(i);
        byte[] encData = c.getChallenge();

        if(privKey instanceof RSAPrivateKey) {
            try {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, privKey, rand);
                byte[] decData = cipher.doFinal(encData);

                Rand r = new Rand(this, decData);

                rands.set(i, r);
                return;
            } catch(Exception ex) {
                // Every failure, including decode errors in the decrypted bytes, is reported as
                // InvalidKeyException.
                throw new InvalidKeyException("Decrypt Failed : "+ex.getMessage());
            }


        } else {
            throw new InvalidKeyException("Only support RSA");
        }
    }



    /**
     * Adds a random number and the challenge data
     * to this POPODecKeyChallContent.
     * @param pubKey the public key which will be used the challenge data encryption.
     */
    public BigInteger addChallenge(PublicKey pubKey) throws InvalidKeyException {

        // A new number is drawn until it differs from every number already issued, so each answer
        // is unique within this content.
        Rand rd;
        do {
             rd = new Rand(this, rand, sender);
        } while(rands.contains(rd));	// regenerate on collision

        Challenge c = new Challenge();
        if(challenges.size() == 0) {
            c.setOwf(owf);
        } else {
            c.setOwf(null);
        }


        // The witness is the digest of the number's two's-complement bytes, so the peer's answer
        // can be checked against it.
        byte[] w = md.digest(rd.getInt().toByteArray());
        c.setWitness(w);

        try {
            byte[] data = rd.getEncoded();

            if(pubKey instanceof RSAPublicKey) {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, pubKey, rand);
                byte[] encData = cipher.doFinal(data);
                c.setChallenge(encData);
            } else {
                throw new InvalidKeyException("Only support RSA");
            }
        } catch(Exception ex) {
            // If encryption fails, nothing is added, so the two lists stay the same length.
            throw new InvalidKeyException("Encryption Failed : "+ex.getMessage());
        }

        // Both lists are appended together to keep them index-aligned.
        rands.add(rd);
        challenges.add(c);

        return rd.getInt();
    }



    public void encode(ASN1Encoder enc) throws ASN1Exception {
        int id = enc.encodeSequenceOf();

        for(int i=0; i<challenges.size(); i++) {
            Challenge chal = (Challenge)challenges.get(i);
            chal.encode(enc);
        }

        enc.endOf(id);
    }



    /**
     * Decoding discards all local state, including numbers generated here, so afterwards only
     * decrypt() can fill in rands.
     */
    public void decode(ASN1Decoder dec) throws ASN1Exception {
        int id = dec.decodeSequenceOf();
        challenges.clear();
        rands.clear();

        while(!dec.endOf(id)) {
            Challenge chal = new Challenge();
            chal.decode(dec);
            challenges.add(chal);

            // placeholder until the challenge is decrypted
            rands.add(null);
        }
    }

}
