package com.lordara.provider.crypto.rsa;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

/**
 * Verifies an RSA PKCS#1 v1.5 signature with the named digest.
 */
public class RSAAutoSignature {

	private PublicKey key;
	private byte[] data;
	private byte[] signature;
	private String digestName;

	/**
	 * @param digestName the digest, such as "SHA256": the signature algorithm name before "with".
	 */
	public RSAAutoSignature(PublicKey key, byte[] data, byte[] signature, String digestName) {
		this.key = key;
		this.data = data;
		this.signature = signature;
		this.digestName = digestName;
	}

	/**
	 * Returns true if the signature is valid over the data.
	 */
	public boolean verify() throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
		try {
			Signature sig = Signature.getInstance(digestName + "withRSA", "Lordara");
			sig.initVerify(key);
			sig.update(data);
			return sig.verify(signature);
		} catch (NoSuchProviderException e) {
			throw new NoSuchAlgorithmException(e.getMessage());
		}
	}
}
