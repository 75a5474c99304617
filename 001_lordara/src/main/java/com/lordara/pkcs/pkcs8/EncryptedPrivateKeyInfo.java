package com.lordara.pkcs.pkcs8;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.useful.ASN1Object;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.cryptox.spec.PBEKeySpec;
import com.lordara.provider.crypto.rsa.RSAPrivateCrtKeyImpl;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * PKCS#8 EncryptedPrivateKeyInfo ::= SEQUENCE { encryptionAlgorithm AlgorithmIdentifier,
 * encryptedData OCTET STRING }, encrypted with a password-based cipher of the Lordara provider,
 * such as 1.2.410.200004.1.15 with PBEParameter { salt OCTET STRING, iterationCount INTEGER }.
 */
public class EncryptedPrivateKeyInfo extends ASN1Object {

	private AlgorithmID encAlg = new AlgorithmID();
	private byte[] encryptedData;

	/**
	 * Encrypts the key info under the password.
	 */
	public EncryptedPrivateKeyInfo(PrivateKeyInfo pki, PBEKeySpec pwd, AlgorithmID encAlg)
			throws GeneralSecurityException, ASN1Exception {
		// encAlg is kept as given, not cloned; its parameter must be the PBEParameter SEQUENCE.
		this.encAlg = encAlg;
		// The DER PrivateKeyInfo is encrypted whole.
		encryptedData = cipher(Cipher.ENCRYPT_MODE, pwd).doFinal(pki.getEncoded());
	}

	public EncryptedPrivateKeyInfo(byte[] der) throws ASN1Exception {
		decode(new DERDecoder(der));
	}

	/**
	 * Decrypts the key; an RSA key keeps its attributes.
	 * @throws BadPaddingException when the password is wrong.
	 */
	public PrivateKey decrypt(PBEKeySpec pwd) throws GeneralSecurityException {
		// A wrong password usually fails here on padding with BadPaddingException.
		byte[] plain = cipher(Cipher.DECRYPT_MODE, pwd).doFinal(encryptedData);
		String alg;
		try {
			alg = new PrivateKeyInfo(plain).getAlgName();
			// RSA keys are built directly from the DER so the key keeps its attributes; other
			// algorithms go through the KeyFactory of their name.
			if (alg.equals("RSA"))
				return new RSAPrivateCrtKeyImpl(plain);
		} catch (ASN1Exception e) {
			// Padding that happens to be valid under a wrong password leaves no key info.
			throw new BadPaddingException("The decrypted data is not a private key");
		}
		return KeyFactory.getInstance(alg).generatePrivate(new PKCS8EncodedKeySpec(plain));
	}

	private Cipher cipher(int mode, PBEKeySpec pwd) throws GeneralSecurityException {
		try {
			// Salt and iteration count are read from encAlg again on every call.
			DERDecoder dec = new DERDecoder(encAlg.getParameter());
			int id = dec.decodeSequence();
			byte[] salt = dec.decodeOctetString();
			int count = dec.decodeIntegerAsInt();
			dec.endOf(id);
			// The algorithm name of encAlg selects the password-based cipher in the named
			// provider.
			Cipher c = Cipher.getInstance(encAlg.getAlgName(), "Lordara");
			// The password becomes its UTF-8 bytes, so a non-ASCII character adds more than one
			// byte.
			byte[] password = new String(pwd.getPassword()).getBytes(StandardCharsets.UTF_8);
			c.init(mode, new SecretKeySpec(password, "PBE"), new PBEParameterSpec(salt, count));
			return c;
		} catch (ASN1Exception e) {
			// Unreadable parameters surface as GeneralSecurityException, with the ASN.1 error as
			// cause.
			throw new GeneralSecurityException("Invalid PBE parameters", e);
		}
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int id = enc.encodeSequence();
		encAlg.encode(enc);
		enc.encodeOctetString(encryptedData);
		enc.endOf(id);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int id = dec.decodeSequence();
		encAlg.decode(dec);
		encryptedData = dec.decodeOctetString();
		dec.endOf(id);
		modified = true;
	}
}
