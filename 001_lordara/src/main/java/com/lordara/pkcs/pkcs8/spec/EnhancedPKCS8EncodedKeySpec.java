package com.lordara.pkcs.pkcs8.spec;

import com.lordara.asn1.ASN1Exception;
import com.lordara.pkcs.pkcs8.PrivateKeyInfo;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * A PKCS#8 key spec that knows the KeyFactory of its key algorithm.
 */
public class EnhancedPKCS8EncodedKeySpec extends PKCS8EncodedKeySpec {

	public EnhancedPKCS8EncodedKeySpec(byte[] pkcs8) {
		super(pkcs8);
	}

	/**
	 * Returns the KeyFactory of the algorithm named in the key info.
	 */
	public KeyFactory getKeyFactory() throws ASN1Exception, NoSuchAlgorithmException {
		// Parses the whole key info on each call. A bad encoding gives ASN1Exception, and a name
		// no installed provider knows gives NoSuchAlgorithmException.
		return KeyFactory.getInstance(new PrivateKeyInfo(getEncoded()).getAlgName());
	}
}
