package com.lordara.asn1.useful;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.DEREncoder;

import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The KISA encrypted VID, a CRMF regInfo value that binds an identity number to the CA's
 * encryption certificate:
 * <pre>
 * EncryptedVID ::= SEQUENCE {
 *     version       INTEGER,
 *     vidHashAlg    AlgorithmIdentifier,   -- the hash the CA forms the VID with
 *     encryptedVID  EnvelopedData }        -- CMS, content: the DER HashContent
 * </pre>
 * The content is SEED-CBC encrypted under a key that is RSA encrypted to the CA.
 */
public class EVID extends ASN1Object {

	public static final String OID = "1.2.410.200004.10.1.1.2";

	private static final String ID_DATA = "1.2.840.113549.1.7.1";
	private static final String SEED_CBC = "1.2.410.200004.1.4";

	private int version;
	private AlgorithmID hashAlg = new AlgorithmID();
	private byte[] envelope;

	public EVID() {
	}

	/**
	 * Envelopes the HashContent to the recipient.
	 * @param version the version.
	 * @param hashAlg the VID hash algorithm.
	 * @param keyEncAlg the key encryption algorithm, rsaEncryption.
	 * @param recipient the recipient's certificate.
	 * @param hc the identity number and random value.
	 * @param recipientKey the public key of that certificate.
	 */
	public void set(int version, AlgorithmID hashAlg, AlgorithmID keyEncAlg, IssuerAndSerialNumber recipient,
			HashContent hc, PublicKey recipientKey) throws Exception {
		// A fresh 16-byte SEED key and IV for each call; only the RSA-encrypted copy of the key
		// leaves this method.
		byte[] key = new byte[16];
		byte[] iv = new byte[16];
		SecureRandom random = new SecureRandom();
		random.nextBytes(key);
		random.nextBytes(iv);

		// PKCS5 padding extends the DER HashContent to a multiple of the 16-byte block.
		Cipher seed = Cipher.getInstance("SEED/CBC/PKCS5Padding", "Lordara");
		seed.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SEED"), new IvParameterSpec(iv));
		byte[] content = seed.doFinal(hc.getEncoded());
		// The transformation is named from keyEncAlg, such as "RSA/ECB/PKCS1Padding" for
		// rsaEncryption.
		Cipher rsa = Cipher.getInstance(keyEncAlg.getAlgName() + "/ECB/PKCS1Padding", "Lordara");
		rsa.init(Cipher.ENCRYPT_MODE, recipientKey);
		byte[] encryptedKey = rsa.doFinal(key);

		DEREncoder enc = new DEREncoder();
		int env = enc.encodeSequence();
		// EnvelopedData version 0 goes with a version 0 recipient and no originator or unprotected
		// attributes.
		enc.encodeInteger(0);
		// recipientInfos: one KeyTransRecipientInfo
		Vector recipients = new Vector(1);
		DEREncoder ktri = new DEREncoder();
		int ri = ktri.encodeSequence();
		// KeyTransRecipientInfo version 0 marks rid as an IssuerAndSerialNumber.
		ktri.encodeInteger(0);
		recipient.encode(ktri);
		keyEncAlg.encode(ktri);
		ktri.encodeOctetString(encryptedKey);
		ktri.endOf(ri);
		recipients.addElement(ktri.toByteArray());
		// The SET OF goes through encodeSet so its element is written in DER order.
		Name.encodeSet(enc, recipients);
		// encryptedContentInfo
		int eci = enc.encodeSequence();
		enc.encodeObjectIdentifier(new ASN1OID(ID_DATA));
		DEREncoder ivParam = new DEREncoder();
		ivParam.encodeOctetString(iv);
		// The IV travels as the SEED-CBC parameter, an OCTET STRING.
		new AlgorithmID(SEED_CBC, ivParam.toByteArray()).encode(enc);
		// encryptedContent is [0] IMPLICIT OCTET STRING.
		enc.nextIsImplicit(ASN1Tag.makeContextTag(0));
		enc.encodeOctetString(content);
		enc.endOf(eci);
		enc.endOf(env);

		// Fields change only after the envelope is complete, so a failing call leaves the object
		// as it was.
		this.version = version;
		// Cloned so later changes to the caller's AlgorithmID do not reach this object.
		this.hashAlg = (AlgorithmID) hashAlg.clone();
		envelope = enc.toByteArray();
		modified = true;
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int id = enc.encodeSequence();
		enc.encodeInteger(version);
		hashAlg.encode(enc);
		enc.encodeAny(envelope);
		enc.endOf(id);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int id = dec.decodeSequence();
		version = dec.decodeIntegerAsInt();
		hashAlg.decode(dec);
		// The EnvelopedData is kept as its encoding and is not parsed.
		envelope = dec.decodeAnyAsByteArray();
		dec.endOf(id);
		modified = true;
	}
}
