/*
 * Builds an RSA private key whose PKCS#8 encoding carries one extra attribute, then checks that
 * the attribute survives two containers. The first is password-based encryption into an
 * EncryptedPrivateKeyInfo. The second is a PKCS12 key store written to bytes and loaded again.
 * setUp runs once and shares keys and keyWithAttribute with both tests, so every assertion
 * compares against that same key encoding.
 */
package com.lordara.pkcs.pkcs8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.Attribute;
import com.lordara.cryptox.spec.PBEKeySpec;
import com.lordara.cryptox.spec.PBEParameterSpec;
import com.lordara.pki.pkcs12.LordaraPKCS12Provider;
import com.lordara.provider.crypto.LordaraProvider;
import com.lordara.provider.crypto.rsa.RSAPrivateCrtKeyImpl;
import com.lordara.x509.X509CertImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Date;

import javax.crypto.BadPaddingException;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A private key with its VID random attribute, encrypted to a file and kept in the PKCS#12 store.
 */
public class PrivateKeyStorageTest {

	/**
	 * Generated once in setUp; the public key goes into the test certificate and the private key
	 * signs it.
	 */
	private static KeyPair keys;
	/**
	 * The private key rebuilt from a PrivateKeyInfo that has the added attribute; both tests
	 * expect exactly its encoding back.
	 */
	private static PrivateKey keyWithAttribute;

	@BeforeClass
	public static void setUp() throws Exception {
		// Registers the library provider; the PKCS12 provider is added only when a lookup by its
		// name finds none, so repeated setup in one JVM does not add it again.
		LordaraProvider.addAsProvider();
		if (Security.getProvider("LordaraPKCS12") == null)
			Security.addProvider(new LordaraPKCS12Provider());
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// As the formatters bind the random value of the EVID to the new key.
		PrivateKeyInfo info = new PrivateKeyInfo(keys.getPrivate().getEncoded());
		// One attribute with a single value; the round trips compare whole encodings, so the value
		// bytes only have to come back unchanged.
		Attribute random = new Attribute("1.2.410.200004.10.1.1.3");
		random.add(new byte[] { 0x03, 0x04, 0x00, 0x01, 0x02, 0x03 });
		info.addAttribute(random);
		// Building the key from info.getEncoded() makes the attribute part of
		// keyWithAttribute.getEncoded(), which is what the assertions compare.
		keyWithAttribute = new RSAPrivateCrtKeyImpl(info.getEncoded());
	}

	/**
	 * As getEncUserPrivateKey writes a key file and initKeyStore reads it back.
	 */
	@Test
	public void encryptedKeyDecryptsWithItsAttribute() throws Exception {
		AlgorithmID encAlg = new AlgorithmID("1.2.410.200004.1.15");
		AlgorithmParameters pbeParams = AlgorithmParameters.getInstance("PBE");
		// Eight salt bytes from the named SecureRandom of the Lordara provider plus 2048
		// iterations form the PBE parameters; their DER is set on the algorithm identifier, so the
		// encrypted file holds everything decrypt needs except the password.
		byte[] salt = new byte[8];
		java.security.SecureRandom.getInstance("FIPS186-2Appendix3", "Lordara").nextBytes(salt);
		pbeParams.init(new PBEParameterSpec(salt, 2048));
		encAlg.setParameter(pbeParams.getEncoded());
		byte[] file = new EncryptedPrivateKeyInfo(new PrivateKeyInfo(keyWithAttribute),
			new PBEKeySpec("pin1234".toCharArray()), encAlg).getEncoded();

		EncryptedPrivateKeyInfo read = new EncryptedPrivateKeyInfo(file);
		// Decrypting with the same password must return the key encoding byte for byte, attribute
		// included.
		assertArrayEquals(keyWithAttribute.getEncoded(), read.decrypt(new PBEKeySpec("pin1234".toCharArray())).getEncoded());
		try {
			// A password differing only in its last character must end in BadPaddingException;
			// success throws the AssertionError below, and any other exception type escapes and
			// fails the test.
			read.decrypt(new PBEKeySpec("pin1235".toCharArray()));
			throw new AssertionError("decrypted with a wrong password");
		} catch (BadPaddingException expected) {
		}
	}

	@Test
	public void keyStoreKeepsCertificatesAndAttributes() throws Exception {
		// Certificate for the user key, signed with keys.getPrivate(); both validity dates are the
		// current time, and the test only stores and reloads it, never validates it.
		byte[] der = new JcaX509v3CertificateBuilder(new X500Name("C=KR,O=CA,CN=CA"), BigInteger.TEN, new Date(),
			new Date(), new X500Name("C=KR,O=User,CN=User"), keys.getPublic())
			.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
		KeyStore ks = KeyStore.getInstance("PKCS12", "LordaraPKCS12");
		// load(null, null) initialises an empty store; KeyStore methods such as setKeyEntry throw
		// KeyStoreException on a store never loaded.
		ks.load(null, null);
		// The entry password pw is separate from the store password store used by store and load
		// below.
		ks.setKeyEntry("user", keyWithAttribute, "pw".toCharArray(), new Certificate[] { new X509CertImpl(der) });
		ks.setCertificateEntry("ca", new X509CertImpl(der));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, "store".toCharArray());

		KeyStore loaded = KeyStore.getInstance("PKCS12", "LordaraPKCS12");
		loaded.load(new ByteArrayInputStream(out.toByteArray()), "store".toCharArray());
		// After loading, each certificate must come back as the library's X509CertImpl, ca as a
		// certificate entry, and the key with its attribute unchanged.
		assertTrue(loaded.getCertificate("user") instanceof X509CertImpl);
		assertTrue(loaded.isCertificateEntry("ca") && loaded.getCertificate("ca") instanceof X509CertImpl);
		assertArrayEquals(keyWithAttribute.getEncoded(), loaded.getKey("user", "pw".toCharArray()).getEncoded());
	}
}
