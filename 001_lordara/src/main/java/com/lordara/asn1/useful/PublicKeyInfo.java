package com.lordara.asn1.useful;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.DERDecoder;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * SubjectPublicKeyInfo ::= SEQUENCE { algorithm AlgorithmIdentifier, subjectPublicKey BIT STRING },
 * held as its encoding.
 */
public class PublicKeyInfo extends ASN1Object {

	private byte[] spki;
	private AlgorithmID algorithm = new AlgorithmID();
	private byte[] keyBits;

	public PublicKeyInfo() {
	}

	/**
	 * Takes the X.509 encoding of the key.
	 */
	public void setPublicKey(PublicKey k) throws InvalidKeyException {
		// Only "X.509" keys carry an encoded SubjectPublicKeyInfo; a null key is rejected the same
		// way.
		if (k == null || !"X.509".equals(k.getFormat()))
			throw new InvalidKeyException("Not an X.509 encoded public key");
		try {
			set(k.getEncoded());
		} catch (ASN1Exception e) {
			throw new InvalidKeyException(e.getMessage());
		}
	}

	/**
	 * Builds the key with the KeyFactory of its algorithm; null if it cannot be built.
	 */
	public PublicKey getPublicKey() {
		try {
			// Also null before any key is set, since spki is then null.
			return KeyFactory.getInstance(getAlgName()).generatePublic(new X509EncodedKeySpec(spki));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the content of subjectPublicKey.
	 */
	public byte[] getPublicKeyAsByteArray() {
		// The array is returned, not a copy.
		return keyBits;
	}

	/**
	 * Returns the SHA-1 hash of subjectPublicKey, the key identifier of RFC 5280, 4.2.1.2.
	 */
	public byte[] getPublicKeyAsIdentifier() {
		try {
			// null when no SHA1 digest is available or no key is set.
			return MessageDigest.getInstance("SHA1").digest(keyBits);
		} catch (Exception e) {
			return null;
		}
	}

	public String getAlgName() {
		return algorithm.getAlgName();
	}

	/**
	 * Writes the encoding as it is; a pending implicit tag replaces its SEQUENCE tag.
	 */
	public void encode(ASN1Encoder enc) throws ASN1Exception {
		enc.encodeAny(spki);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		byte[] der = dec.decodeAnyAsByteArray();
		// An implicitly tagged key info is stored with its own SEQUENCE tag.
		der[0] = 0x30;
		set(der);
	}

	private void set(byte[] der) throws ASN1Exception {
		DERDecoder dec = new DERDecoder(der);
		int id = dec.decodeSequence();
		algorithm.decode(dec);
		keyBits = dec.decodeBitString().getAsByteArray();
		dec.endOf(id);
		// spki is assigned only after the whole structure has parsed.
		spki = der;
		modified = true;
	}
}
