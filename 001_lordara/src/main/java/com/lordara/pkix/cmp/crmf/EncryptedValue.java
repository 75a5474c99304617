package com.lordara.pkix.cmp.crmf;

import com.lordara.asn1.ASN1BitString;
import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.useful.ASN1Object;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.pkcs.pkcs8.spec.EnhancedPKCS8EncodedKeySpec;
import com.lordara.provider.crypto.LordaraProvider;
import com.lordara.provider.crypto.spec.RSAOAEPParameterSpec;
import com.lordara.x509.X509CertImpl;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * EncryptedValue structure expected to be used when the end-entity is
 * centrally generating key pairs for key escrow purposes.
 *
 * EncryptedValue ::= SEQUENCE
 * {
 *   intendedAlg   [0] AlgorithmIdentifier  OPTIONAL,
 *     -- the intended algorithm for which the value will be used
 *   symmAlg       [1] AlgorithmIdentifier  OPTIONAL,
 *     -- the symmetric algorithm used to encrypt the value
 *   encSymmKey    [2] BIT STRING           OPTIONAL,
 *     -- the (encrypted) symmetric key used to encrypt the value
 *   keyAlg        [3] AlgorithmIdentifier  OPTIONAL,
 *     -- algorithm used to encrypt the symmetric key
 *   valueHint     [4] OCTET STRING         OPTIONAL
 *     -- a brief description or identifier of the encValue content
 *     -- (may be meaningful only to the sending entity, and used only
 *     -- if EncryptedValue might be re-examined by the sending entity
 *     -- in the future)
 *   encValue       BIT STRING
 *     -- the encrypted value itself
 * }
 */
public class EncryptedValue extends ASN1Object {
    /**
     * Optional fields of the structure; null means the field is absent and encode skips it.
     */
    private AlgorithmID intendedAlg;
    private AlgorithmID symmAlg;
    private ASN1BitString encSymmKey;
    private AlgorithmID keyAlg;
    private byte[] valueHint;
    private ASN1BitString encValue;

    /**
     * Wrapping settings shared by setData and getData(PrivateKey); both sides must use the same
     * padding, hashAlg and seed, or unwrapping the symmetric key fails.
     */
    private String padding = "PKCS1Padding";
    private String hashAlg = "SHA1";
    /**
     * Passed to RSAOAEPParameterSpec only when the padding name contains "OAEP".
     */
    private byte[] seed = null; 
    
    /**
     * This method is for RSA encryption process and sets the padding algorithm.
     */
    public void setPadding(String padding) {
        this.padding = padding;
    }
    
    /**
     * Sets the hash algorithm used with OAEP padding.
     * If the hash algorithm is not set, default value is "SHA1"
     */
    public void setHashAlg(String hashAlg) {
        this.hashAlg = hashAlg;
    }
    
    /**
     * Sets the seed used with OAEP padding.
     */
    public void setSeed(byte[] seed) {
        this.seed = seed;
    }
    /** Constructs a new, empty EncryptedValue. */
    public EncryptedValue() {
        super();

        // Nulls indicate missing optional fields.
        intendedAlg = null;
        symmAlg     = null;
        encSymmKey  = null;
        keyAlg      = null;
        valueHint   = null;
        encValue    = null;
    }



    /**
     * Constructs a EncryptedValue from the BER data.
     *
     * @param   data    The BER data.
     * @exception com.lordara.asn1.ASN1Exception If an ASN1 decoding error
     *                  occurs.
     */
    public EncryptedValue(byte[] data) throws ASN1Exception {
        // Keeps its own copy of the input as the cached encoding and clears modified, so a later
        // encode can reuse it until a setter marks the object changed.
        DERDecoder dec = new DERDecoder(data);
        decode(dec);
        encoded = data.clone();
        modified = false;
    }


    /**
     * First value wins: once keyAlg is set, by this call, by setData or by decode, later calls are
     * ignored.
     */
    public void setKeyAlg(AlgorithmID key) {
        if (this.keyAlg == null) {
            this.keyAlg = key;
        }
    }

    /**
     * Same first-wins rule as setKeyAlg, but setData later overwrites the algorithm and parameter
     * of whatever object is held here.
     */
    public void setSymmAlg(AlgorithmID symm) {
        if (this.symmAlg == null) {
            this.symmAlg = symm;
        }
    }

    public AlgorithmID getKeyAlg() {
        return keyAlg;
    }

    public AlgorithmID getSymmAlg() {
        return symmAlg;
    }


    /**
     * Unlike getEncryptedValue there is no null check, so encSymmKey must be present, for example
     * after setData or a decode that found [2].
     */
    public byte[] getEncryptedSymmKey() {
        return encSymmKey.getAsByteArray();
    }

    public byte[] getEncryptedValue() {
        return (encValue != null) ? encValue.getAsByteArray() : null;
    }


    /**
     * Gets a copy of the valueHint that was set.
     *
     * @return The payload as a byte array.
     */
    public byte[] getValueHint() {
        return (valueHint != null) ? valueHint.clone() : null;
    }


    /**
     * Sets the valueHint, in an OctetString asn1 object.
     *
     * @param   valueHint The payload.
     */
    public void setValueHint(byte[] valueHint) {
        super.modified = true;
        // A null hint throws here; the array is copied, so later changes by the caller do not
        // reach the encoding.
        this.valueHint = valueHint.clone();
    }

    public void setPrivateKey(ASN1OID keyOID,
                              PublicKey pubKey,
                              PrivateKey privKey) throws Exception {
        // Encrypts the key's own encoding, which getPrivateKey later hands to an
        // EnhancedPKCS8EncodedKeySpec.
        setData(keyOID, pubKey, privKey.getEncoded());
    }
    
    public void setCertificate(ASN1OID keyOID,
                               java.security.cert.X509Certificate cert) throws Exception {
        // The certificate's DER encoding is encrypted to its own public key; getCertificate
        // rebuilds it with X509CertImpl.
        setData(keyOID, cert.getPublicKey(), cert.getEncoded());
    }

    /**
     * This method encrypts the data which is encoded by specified format with specified algorithm.
     *
     * @param keyOID The ASN1OID of the algorithm will be used for encryption.
     * @param pubKey The PublicKey will be used for wrapping the SecretKey created by keyOID.
     * @param data The data will be encrypted.
     *
     * */
    public void setData(ASN1OID keyOID,
                        PublicKey pubKey,
                        byte[] data) throws Exception {

        // The OID name picks both the key generator and the cipher, so keyOID must name a
        // symmetric algorithm known to an installed provider.
        String algName = keyOID.getName();
        KeyGenerator keyGen = KeyGenerator.getInstance(algName);
        SecretKey symKey = keyGen.generateKey();

        Cipher symCipher = Cipher.getInstance(algName);
        int blockSize = symCipher.getBlockSize();
        SecureRandom r = new SecureRandom();
        // The IV is stored as a DER OCTET STRING: tag 0x04, a length byte, then the random bytes.
        // For a 16-byte block the array has 18 bytes, 04 10 and 16 random bytes, and only bytes 2
        // to 17 go to the cipher.
        byte[] iv = new byte[blockSize + 2];
        r.nextBytes(iv);
        iv[0] = 0x04;
        iv[1] = (byte) blockSize;
        IvParameterSpec iv_Spec = new IvParameterSpec(iv, 2, blockSize);

        symCipher.init(Cipher.ENCRYPT_MODE, symKey, iv_Spec);
        if (this.encValue == null) {
            this.encValue = new ASN1BitString();
        }
        this.encValue.setByteArray(symCipher.doFinal(data));

        if (this.symmAlg == null) {
            this.symmAlg = new AlgorithmID();
        }
        this.symmAlg.setAlgorithm(keyOID);
        // The full encoded IV, tag and length included, is kept as the parameter so getData can
        // pass it to AlgorithmParameters.init.
        this.symmAlg.setParameter(iv);


        // The wrap cipher is named from the public key's algorithm, e.g. "RSA/ECB/PKCS1Padding" by
        // default.
        Cipher keyCipher = Cipher.getInstance(pubKey.getAlgorithm() + "/ECB/" + padding,
                                              LordaraProvider.NAME);

        if (padding.indexOf("OAEP") >= 0) {
            keyCipher.init(Cipher.ENCRYPT_MODE, pubKey, new RSAOAEPParameterSpec(hashAlg, seed));
        }
        else {
            keyCipher.init(Cipher.ENCRYPT_MODE, pubKey);
        }

        if (this.encSymmKey == null) {
            this.encSymmKey = new ASN1BitString();
        }
        this.encSymmKey.setByteArray(keyCipher.doFinal(symKey.getEncoded()));

        // keyAlg is filled in only when unset; it is not derived from pubKey, so a caller-set
        // value stays as given.
        if (this.keyAlg == null) {
            this.keyAlg = AlgorithmID.rsaEncryption;
        }
    }
    
    
    /**
     * A certificate without a key usage extension places no restriction; otherwise the
     * keyAgreement bit (4) must be set.
     */
    private PublicKey getPublicKey(X509Certificate cert, int mode) throws InvalidKeyException {
        PublicKey verificationKey = cert.getPublicKey();
        
        boolean[] certKeyUsage = cert.getKeyUsage();
        
        if (certKeyUsage == null) return verificationKey;
        
        /* keyAgreement */
        if (certKeyUsage.length < 5 || certKeyUsage[4] == false) {
            throw new InvalidKeyException("Key can't be used in KeyAgreement process");    
        }
        
        /* Encryption and Decryption check */
        if (mode == Cipher.ENCRYPT_MODE) {    // Encryption mode
            if (certKeyUsage.length > 8 && certKeyUsage[7] != true) {
                throw new InvalidKeyException("Key can't be used in encryption");
            }
        } else {      // Decryption mode
            if (certKeyUsage.length > 9 && certKeyUsage[8] != true) {
                throw new InvalidKeyException("Key can't be used in decryption");
            }
        }
        
        
        return verificationKey;
    }


    /**
     * Key agreement path: the symmetric key comes from the agreement between privKey and the
     * certificate's public key, and encSymmKey is not used.
     */
    public byte[] getData(PrivateKey privKey, X509Certificate cert) throws Exception {
        PublicKey pubKey= getPublicKey(cert, Cipher.DECRYPT_MODE);
        
        KeyAgreement ka = null;
        try {
            // The provider is looked up by name; if the mixed-case name is not registered, the
            // upper-case one is tried.
            ka = KeyAgreement.getInstance(privKey.getAlgorithm(), "Lordara");
        } catch(NoSuchProviderException nspe) {
            ka = KeyAgreement.getInstance(privKey.getAlgorithm(), "LORDARA");
        }
        ka.init(privKey);
        ka.doPhase(pubKey, true);
        
        String symmetricKeyAlgorithm = symmAlg.getAlgName();
        
        SecretKey secretKey = ka.generateSecret(symmetricKeyAlgorithm);

        byte[] iv = symmAlg.getParameter();
        
        AlgorithmParameters ai = null;
        // Without a parameter the cipher is initialised with null parameters and uses its own
        // defaults.
        if(iv == null) {
            ai = null;
        } else {
            ai = AlgorithmParameters.getInstance(symmetricKeyAlgorithm);
            ai.init(iv);
        }
        
        byte[] encrypted = encValue.getAsByteArray();
        
        Cipher cipher = Cipher.getInstance(symmetricKeyAlgorithm);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ai);
        
        return cipher.doFinal(encrypted);
    }


    /**
     * This method decrypts encValue with the given symmetric key, using the
     * algorithm and parameters of symmAlg.
     *
     * @param decKey The key to decrypt the encrypted encValue.
     *
     * @return The decrypted data.
     *
     * @exception Any exceptions occurred processing data.
     * */

    public byte[] getData(byte[] decKey) throws Exception {

        // Names beginning with SEED or DES are cut to that prefix for the key spec and parameter
        // lookup; the key factory still gets the full name.
        String algName = symmAlg.getAlgName();
        String desName="";
        if(algName.startsWith("SEED")){
            desName="SEED";
        }else if(algName.startsWith("DES")){
            desName="DES";
        }else{
            desName=algName;
        }
        SecretKeySpec key = new SecretKeySpec(decKey, desName);
        SecretKeyFactory keyFact = SecretKeyFactory.getInstance(algName,
                "Lordara");
        SecretKey symKey = keyFact.generateSecret(key);
        
        byte[] iv = symmAlg.getParameter();
        
        AlgorithmParameters ai = null;
        if(iv == null) {
            ai = null;
        }
        else {
            ai = AlgorithmParameters.getInstance(desName);
            ai.init(iv);
        }
        byte[] value = encValue.getAsByteArray();
    
        Cipher symCipher=null;
        // The DES family is decrypted as OFB without padding, all others with PKCS5Padding; the
        // mode and padding must match what the sender used.
        if(desName.equals("DES")){
        	// Check java runtime name
        	String runtimeName = System.getProperty("java.runtime.name");
        	// On an Android runtime the SunJCE provider is not looked up; the Lordara provider is
        	// used instead.
        	if (runtimeName != null && 
        			runtimeName.toLowerCase().indexOf("android") != -1) {
        		symCipher = Cipher.getInstance("DES/OFB/NoPadding", 
        				"Lordara");
        	} else {
        		symCipher = Cipher.getInstance("DES/OFB/NoPadding", 
        				"SunJCE");
        	}
        }else{
        	symCipher = Cipher.getInstance(algName+"/PKCS5Padding", 
        				"Lordara");
        }
        
        
        
        symCipher.init(Cipher.DECRYPT_MODE, symKey, ai);
    
        return symCipher.doFinal(value);
    }

    

    /**
     * Get the data from its encValue field.
     *
     * @param privKey The PrivateKey to decrypt the encSymmKey field.
     *
     * @return The byte array of data.
     *
     * @exception Any exceptions occurred processing data.
     * */

    public byte[] getData(PrivateKey privKey) throws Exception {


        // Unwraps the symmetric key with the wrapping settings of this object, then decrypts
        // encValue with it.
        byte[] symKeyData = encSymmKey.getAsByteArray();

        String algName = privKey.getAlgorithm() + "/ECB/" + padding;
        Cipher keyCipher = Cipher.getInstance(algName, "Lordara");
        
        if (padding.indexOf("OAEP") >= 0) {
            keyCipher.init(Cipher.DECRYPT_MODE, privKey, new RSAOAEPParameterSpec(hashAlg, seed));
        }
        else {
            keyCipher.init(Cipher.DECRYPT_MODE, privKey);
        }

        byte[] decKey = keyCipher.doFinal(symKeyData);

        return getData(decKey);
    }

    /**
     * The decrypted value must be a PKCS#8 encoding; the key factory is chosen from that encoding,
     * not from privKey.
     */
    private PrivateKey generatePrivateKey(byte[] data) throws Exception {
        EnhancedPKCS8EncodedKeySpec keyspec =
                new EnhancedPKCS8EncodedKeySpec(data);
        KeyFactory factory = keyspec.getKeyFactory();
        return factory.generatePrivate(keyspec);
    }


    public PrivateKey getPrivateKey(PrivateKey privKey,
                        X509Certificate cert) throws Exception {
        byte[] data = getData(privKey, cert);
        return generatePrivateKey(data);
    }
    /**
     * Get the PrivateKey from its encValue field.
     *
     * @param privKey The PrivateKey to decrypt the encSymmKey field.
     *
     * @return The PrivateKey.
     *
     * @exception Any exceptions occurred processing data.
     * */

    public PrivateKey getPrivateKey(PrivateKey privKey)
        throws Exception {

        byte[] data = getData(privKey);
        return generatePrivateKey(data);

    }
    
    
    /**
     * This method decrypts the EncryptedValue, generates the x.509 certificate
     * from its encValue field.
     *
     * @param privKey The PrivateKey to decrypt the encSymmKey field.
     *
     * @return The certificate.
     *
     * @exception Any exceptions occurred processing data.
     * */

    public X509CertImpl getCertificate(PrivateKey privKey) throws Exception {

        byte[] data = getData(privKey);

        return new X509CertImpl(data);
    }


    public X509CertImpl getCertificate(PrivateKey privKey, X509Certificate cert) throws Exception {

        byte[] data = getData(privKey, cert);

        return new X509CertImpl(data);

    }

    /**
     * Encode the contents into the encoder.
     *
     * @param   enc The ASN1Encoder.
     * @exception   com.lordara.asn1.ASN1Exception Thrown on failed encode.
     */
    public void encode(ASN1Encoder enc) throws ASN1Exception {
        // Fields are written in ASN.1 order with implicit context tags [0] to [4]; encValue
        // carries no tag and is always written.
        int id = enc.encodeSequence();

        if (intendedAlg != null ) {
            enc.nextIsImplicit(ASN1Tag.makeContextTag(0));
            intendedAlg.encode(enc);
        }

        if (symmAlg != null ) {
            enc.nextIsImplicit(ASN1Tag.makeContextTag(1));
            symmAlg.encode(enc);
        }

        if (encSymmKey != null ) {
            enc.nextIsImplicit(ASN1Tag.makeContextTag(2));
            enc.encodeBitString(encSymmKey);
        }

        if (keyAlg != null ) {
            enc.nextIsImplicit(ASN1Tag.makeContextTag(3));
            keyAlg.encode(enc);
        }

        if (valueHint != null ) {
            enc.nextIsImplicit(ASN1Tag.makeContextTag(4));
            enc.encodeOctetString(valueHint);
        }

        enc.encodeBitString(encValue);
        enc.endOf(id);

    }

    /**
     * Decodes the BER representation into the element's fields.
     *
     * @param   dec The ASN1Decoder.
     * @exception   com.lordara.asn1.ASN1Exception Thrown by failed decode.
     */
    public void decode(ASN1Decoder dec) throws ASN1Exception {

        // Fields must be read in the same order as encode writes them; any field absent from the
        // input is reset to null.
        int id = dec.decodeSequence();

        if (dec.nextIsOptional(ASN1Tag.makeExplicitTag(0))) {
            intendedAlg = null;
        }
        else {
            dec.nextIsImplicit(ASN1Tag.makeContextTag(0));
            if (intendedAlg == null) {
                intendedAlg = new AlgorithmID();
            }

            intendedAlg.decode(dec);
        }

        if (dec.nextIsOptional(ASN1Tag.makeExplicitTag(1))) {
            symmAlg = null;
        }
        else {
            dec.nextIsImplicit(ASN1Tag.makeContextTag(1));
            if (symmAlg == null) {
                symmAlg = new AlgorithmID();
            }

            symmAlg.decode(dec);
        }

        if (dec.nextIsOptional(ASN1Tag.makeContextTag(2))) {
            encSymmKey = null;
        }
        else {
            dec.nextIsImplicit(ASN1Tag.makeContextTag(2));
            encSymmKey = dec.decodeBitString();
        }

        if (dec.nextIsOptional(ASN1Tag.makeExplicitTag(3))) {
            keyAlg = null;
        }
        else {
            dec.nextIsImplicit(ASN1Tag.makeContextTag(3));
            if (keyAlg == null) {
                keyAlg = new AlgorithmID();
            }

            keyAlg.decode(dec);
        }

        if (dec.nextIsOptional(ASN1Tag.makeContextTag(4))) {
            valueHint = null;
        }
        else {
            dec.nextIsImplicit(ASN1Tag.makeContextTag(4));
            valueHint = dec.decodeOctetString();
        }

        // encValue is mandatory and untagged, so it is read unconditionally.
        encValue = dec.decodeBitString();
        dec.endOf(id);
    }


}
