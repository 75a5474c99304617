/*
 * Checks services of the Lordara provider and the library code that depends on them. It covers a
 * FIPS 186-2 random generator against a known answer, decrypting a SEED EncryptedValue that Bouncy
 * Castle built, and RSAAutoSignature verification. It also checks that x509CertificateInfo loads
 * the same certificate from PEM and from DER. setUp installs the provider and makes one RSA pair,
 * which all tests share.
 */
package com.lordara.provider.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lordara.pki.util.Base64Util;
import com.lordara.pki.util.Hex;
import com.lordara.pkix.cmp.crmf.EncryptedValue;
import com.lordara.pkix.cmp.util.x509CertificateInfo;
import com.lordara.provider.crypto.rsa.RSAAutoSignature;
import com.lordara.x509.X509CertImpl;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The services of the Lordara provider, through the code that asks for them.
 */
public class LordaraProviderTest {

	/**
	 * One RSA pair made with the default key size, used as the certified key, the RSA decryption
	 * key and the signing key.
	 */
	private static KeyPair keys;

	@BeforeClass
	public static void setUp() throws Exception {
		// The provider has to be installed before getInstance can ask for "Lordara" by name.
		LordaraProvider.addAsProvider();
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	/**
	 * The example of FIPS 186-2 change notice 1, Appendix 3.1: XKEY and the first two blocks.
	 */
	@Test
	public void fips186GeneratorMatchesTheKnownAnswer() throws Exception {
		SecureRandom random = SecureRandom.getInstance("FIPS186-2Appendix3", "Lordara");
		// The top bit of the seed is set, so BigInteger.toByteArray adds a leading zero byte, and
		// the generator receives 21 bytes, not 20.
		random.setSeed(new BigInteger("bd029bbe7f51960bcf9edb2b61f06f0feb5a38b6", 16).toByteArray());
		// 40 bytes are two 20-byte blocks, matching the two 40-hex-digit halves of the expected
		// output.
		byte[] out = new byte[40];
		random.nextBytes(out);
		assertEquals("2070b3223dba372fde1c0ffc7b2e3b498b260614" + "3c6c18bacb0f6c55babb13788e20d737a3275116",
			Hex.dumpHex(out));
	}

	/**
	 * An EncryptedValue as the CA sends the encryption certificate: a SEED key RSA encrypted to
	 * the new key, the value SEED/CBC/PKCS5Padding under the fixed IV, encrypted by Bouncy Castle.
	 */
	@Test
	public void seedEncryptedValueDecrypts() throws Exception {
		byte[] seedKey = new byte[16];
		new SecureRandom().nextBytes(seedKey);
		byte[] data = "the encryption certificate".getBytes();
		Cipher seed = Cipher.getInstance("SEED/CBC/PKCS5Padding", new BouncyCastleProvider());
		// The IV is the 16 ASCII bytes of "0123456789012345", the same bytes placed as the OCTET
		// STRING parameter of the algorithm identifier below.
		seed.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(seedKey, "SEED"), new IvParameterSpec("0123456789012345".getBytes()));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, keys.getPublic());
		// Only symmAlg, encSymmKey and encValue are set in Bouncy Castle's EncryptedValue;
		// intendedAlg, keyAlg and valueHint are null. Elsewhere the suite maps OID
		// 1.2.410.200004.1.4 to SEEDcbc.
		byte[] der = new org.bouncycastle.asn1.crmf.EncryptedValue(null,
			new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.410.200004.1.4"), new DEROctetString("0123456789012345".getBytes())),
			new DERBitString(rsa.doFinal(seedKey)), null, null, new DERBitString(seed.doFinal(data))).getEncoded();

		// getData first unwraps the SEED key with the RSA private key and then decrypts the value
		// with it.
		assertArrayEquals(data, new EncryptedValue(der).getData(keys.getPrivate()));
	}

	@Test
	public void rsaAutoSignatureVerifies() throws Exception {
		byte[] data = "signed data".getBytes();
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initSign(keys.getPrivate());
		sig.update(data);
		byte[] signature = sig.sign();
		// Verification succeeds on the signed data and fails when only the last character differs.
		assertTrue(new RSAAutoSignature(keys.getPublic(), data, signature, "SHA256").verify());
		assertFalse(new RSAAutoSignature(keys.getPublic(), "signed datA".getBytes(), signature, "SHA256").verify());
		byte[] modulus = ((java.security.interfaces.RSAPublicKey) keys.getPublic()).getModulus().toByteArray();
		// The modulus bytes, which are not a signature of the data, must give false and no
		// exception.
		assertFalse(new RSAAutoSignature(keys.getPublic(), data, modulus, "SHA256").verify());
	}

	@Test
	public void certificateFactoryReadsPemAndDer() throws Exception {
		// The certificate is valid for zero time (notBefore equals notAfter), which does not
		// matter because only parsing is checked.
		byte[] der = new JcaX509v3CertificateBuilder(new X500Name("C=KR,O=CA,CN=CA"), BigInteger.TEN, new Date(),
			new Date(), new X500Name("C=KR,O=User,CN=User"), keys.getPublic())
			.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
		String pem = x509CertificateInfo.PEM_BEGIN_CERTIFICATE + "\n" + new String(Base64Util.encode(der, true)) + "\n"
			+ x509CertificateInfo.PEM_END_CERTIFICATE + "\n";

		// loadCertificate takes the PEM as a String and the DER as bytes; both must give an
		// X509CertImpl.
		X509CertImpl fromPem = (X509CertImpl) x509CertificateInfo.loadCertificate(pem);
		X509CertImpl fromDer = (X509CertImpl) x509CertificateInfo.loadCertificate(der);
		assertArrayEquals(der, fromPem.getEncoded());
		// Both paths must give the same DER and equal certificates.
		assertEquals(fromDer, fromPem);
	}
}
