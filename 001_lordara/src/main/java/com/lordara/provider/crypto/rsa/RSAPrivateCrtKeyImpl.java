package com.lordara.provider.crypto.rsa;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.DERDecoder;
import com.lordara.pkcs.pkcs8.PrivateKeyInfo;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;

/**
 * An RSA private key that keeps its PKCS#8 encoding, attributes included.
 */
public class RSAPrivateCrtKeyImpl implements RSAPrivateCrtKey {

	private byte[] encoded;

	/**
	 * n, e, d, p, q, d mod (p-1), d mod (q-1), q^-1 mod p.
	 */
	private BigInteger[] values = new BigInteger[8];

	/**
	 * Parses a PKCS#8 PrivateKeyInfo holding an RSAPrivateKey.
	 */
	public RSAPrivateCrtKeyImpl(byte[] pkcs8) throws ASN1Exception {
		DERDecoder dec = new DERDecoder(new PrivateKeyInfo(pkcs8).getPrivateKey());
		int id = dec.decodeSequence();
		// Skips the RSAPrivateKey version.
		dec.decodeIntegerAsInt();
		// The order follows the RSAPrivateKey SEQUENCE, which is also the index order of values.
		for (int i = 0; i < values.length; i++)
			values[i] = dec.decodeInteger();
		dec.endOf(id);
		// Copied only after a full parse, so getEncoded gives the PKCS#8 bytes as passed,
		// attributes and all.
		encoded = pkcs8.clone();
	}

	public String getAlgorithm() {
		return "RSA";
	}

	public String getFormat() {
		return "PKCS#8";
	}

	public byte[] getEncoded() {
		// A copy is returned, so callers cannot alter the stored encoding.
		return encoded.clone();
	}

	public BigInteger getModulus() {
		return values[0];
	}

	public BigInteger getPublicExponent() {
		return values[1];
	}

	public BigInteger getPrivateExponent() {
		return values[2];
	}

	public BigInteger getPrimeP() {
		return values[3];
	}

	public BigInteger getPrimeQ() {
		return values[4];
	}

	public BigInteger getPrimeExponentP() {
		return values[5];
	}

	public BigInteger getPrimeExponentQ() {
		return values[6];
	}

	public BigInteger getCrtCoefficient() {
		return values[7];
	}
}
