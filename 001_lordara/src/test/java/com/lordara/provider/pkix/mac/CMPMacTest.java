/*
 * Checks the CMP MACs of the LordaraPKIX provider. The RFC 4210 password-based MAC in PKMACValue
 * is recomputed by Bouncy Castle from the same parameters and must match. The ETRI variant is
 * checked against fixed vectors, and an unregistered provider name must be refused. providers
 * installs both Lordara providers before any MAC lookup.
 */
package com.lordara.provider.pkix.mac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lordara.cryptox.Mac;
import com.lordara.pkix.cmp.PBMParameter;
import com.lordara.pkix.cmp.crmf.PKMACValue;
import com.lordara.provider.crypto.LordaraProvider;
import com.lordara.provider.pkix.LordaraPKIXProvider;

import java.security.KeyPairGenerator;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;

import org.bouncycastle.cert.crmf.PKMACBuilder;
import org.bouncycastle.cert.crmf.jcajce.JcePKMACValuesCalculator;
import org.bouncycastle.operator.MacCalculator;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The CMP MACs of the LordaraPKIX provider.
 */
public class CMPMacTest {

	@BeforeClass
	public static void providers() {
		LordaraProvider.addAsProvider();
		// The check keeps LordaraPKIX from being added a second time when an earlier test class in
		// the same JVM has already installed it.
		if (Security.getProvider("LordaraPKIX") == null)
			LordaraPKIXProvider.addAsProvider();
	}

	/**
	 * The RFC 4210 PBM of a PKMACValue, over a public key, equals Bouncy Castle's.
	 */
	@Test
	public void passwordBasedMacMatchesBouncyCastle() throws Exception {
		PublicKey key = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic();
		PKMACValue value = new PKMACValue("AUTH0001".getBytes(), key);
		// Bouncy Castle parses our encoding so that its MAC uses the very salt, one-way function,
		// iteration count and MAC algorithm that PKMACValue chose.
		org.bouncycastle.asn1.crmf.PKMACValue bc = org.bouncycastle.asn1.crmf.PKMACValue.getInstance(value.getEncoded());

		MacCalculator calc = new PKMACBuilder(new JcePKMACValuesCalculator()).get(bc.getAlgId(), "AUTH0001".toCharArray());
		// The MAC input is the DER encoding of the public key, the same input PKMACValue used.
		calc.getOutputStream().write(key.getEncoded());
		assertArrayEquals(calc.getMac(), bc.getValue().getBytes());
		assertTrue(value.verify("AUTH0001".getBytes(), key));
		// A secret differing in one character must fail verification.
		assertFalse(value.verify("AUTH0002".getBytes(), key));
	}

	@Test
	public void etriMacGivesTheVectors() throws Exception {
		// Each row gives the secret, the MACed data and the expected 8-byte MAC in hex.
		String[][] vectors = {
			{ "AUTH0001", "0123456789abcdef", "9164430f8c01f3e3" },
			{ "AUTH0001", "The quick brown fox", "135e9f1c35615242" },
			{ "1234567890", "12345678", "4e2c0c730c3743f5" },
			{ "AUTH0001", "abc", "82630cb0028f8b77" },
		};
		for (int i = 0; i < vectors.length; i++) {
			// A fresh parameter set and Mac per vector, so no state carries from one vector to the
			// next.
			PBMParameter param = new PBMParameter();
			param.setETRIParam();
			Mac mac = Mac.getInstance("PasswordBasedMacETRI", "LordaraPKIX");
			mac.init(new CMPMacKey(vectors[i][0].getBytes()), param);
			mac.update(vectors[i][1].getBytes());
			assertEquals(vectors[i][2], com.lordara.pki.util.Hex.dumpHex(mac.doFinal()));
		}
	}

	@Test(expected = NoSuchProviderException.class)
	public void unknownProviderIsRefused() throws Exception {
		// "LORDARA" matches no installed provider name, so getInstance must throw
		// NoSuchProviderException and not fall back to another provider.
		Mac.getInstance("PasswordBasedMac", "LORDARA");
	}
}
