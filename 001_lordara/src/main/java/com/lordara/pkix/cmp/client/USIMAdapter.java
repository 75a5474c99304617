package com.lordara.pkix.cmp.client;

import com.lordara.asn1.useful.AlgorithmID;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;

/**
 * The adapter of a USIM card that holds the user's keys, handed in by the caller. It generates
 * and buffers a new key pair and signs with the buffered key or with the card's current key.
 */
public interface USIMAdapter {

	/**
	 * Returns the user certificate selected on the card.
	 */
	public Certificate getSelectedUserCertificate() throws Exception;

	/**
	 * Hands the certificate issued for the buffered key pair to the card.
	 */
	public void setBufferUserCertificate(Certificate cert) throws Exception;

	/**
	 * Generates an RSA key pair of keySize bits and buffers it.
	 */
	public void bufferGenerateKeyPair(int keySize) throws Exception;

	/**
	 * Returns the public key of the pair that bufferGenerateKeyPair buffered. This is the key that
	 * sign uses when isUseBufferPrivKey is true. It is also the key that setBufferUserCertificate
	 * expects a certificate for.
	 */
	public PublicKey getBufferPublicKey() throws Exception;

	/**
	 * Hands the random value of the EVID to the card, to be kept with the buffered key.
	 */
	public void setBufferRandom(byte[] random) throws Exception;

	/**
	 * Signs data with the algorithm.
	 * @param isUseBufferPrivKey true to sign with the buffered new key, false with the current key.
	 */
	public byte[] sign(AlgorithmID ai, byte[] data, boolean isUseBufferPrivKey)
		throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException;
}
