package com.lordara.provider.crypto.rsa;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.useful.AlgorithmID;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

/**
 * Verifies an RSA PKCS#1 v1.5 signature by recovering its DigestInfo with the public key and
 * comparing the digest of the data under the algorithm that the DigestInfo names.
 */
public class RSAAutoSignature {

	private PublicKey key;
	private byte[] data;
	private byte[] signature;

	/**
	 * @param digestName the digest of the signature algorithm, such as "SHA256"; the digest is
	 *        taken from the signature itself.
	 */
	public RSAAutoSignature(PublicKey key, byte[] data, byte[] signature, String digestName) {
		// digestName is not kept; the digest algorithm comes from the DigestInfo inside the
		// signature.
		this.key = key;
		this.data = data;
		this.signature = signature;
	}

	/**
	 * Returns true if the signature is valid over the data; false also when it is no RSA
	 * signature under this key.
	 */
	public boolean verify() throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
		// A signature is an integer below the modulus; a larger value is no signature under this key.
		if (key instanceof RSAPublicKey && new BigInteger(1, signature).compareTo(((RSAPublicKey) key).getModulus()) >= 0)
			return false;
		byte[] digestInfo;
		try {
			// Removing the PKCS#1 v1.5 padding under the public key yields the DigestInfo.
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "Lordara");
			rsa.init(Cipher.DECRYPT_MODE, key);
			digestInfo = rsa.doFinal(signature);
		} catch (InvalidKeyException e) {
			// A key problem is passed on. A padding or size failure means the signature is
			// invalid, so the result is false.
			throw e;
		} catch (GeneralSecurityException e) {
			return false;
		}
		try {
			DERDecoder dec = new DERDecoder(digestInfo);
			int id = dec.decodeSequence();
			AlgorithmID alg = new AlgorithmID();
			alg.decode(dec);
			byte[] digest = dec.decodeOctetString();
			dec.endOf(id);
			// A digest OID that no provider knows raises NoSuchAlgorithmException instead of
			// giving false.
			return MessageDigest.isEqual(digest, MessageDigest.getInstance(alg.getAlg()).digest(data));
		} catch (ASN1Exception e) {
			return false;
		}
	}
}
