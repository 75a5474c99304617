/*
 * Runs three formatter classes, PKIMessageFormatter and its _YesSign and _SignGate variants, on a
 * CMPContext from context and checks every message they produce. check decodes the message with
 * Bouncy Castle and PKIMessage, verifies its protection and the signature POPs of the new keys.
 * context is called fresh in each test, and key pairs made by one format call reach the following
 * checks through ctx.getSignPubKey and getEncPubKey.
 */
package com.lordara.pkix.cmp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lordara.Fixtures;
import com.lordara.asn1.useful.GeneralName;
import com.lordara.pkix.cmp.PKIMessage;
import com.lordara.pkix.cmp.crmf.CertReqMessages;
import com.lordara.x509.X509CertImpl;

import java.security.KeyPair;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The generic and the SignGate formatters: every body type they offer parses, carries its body
 * tag and verifies.
 */
public class FormatterTest {

	private static KeyPair caKeys;
	private static KeyPair userKeys;
	private static X509CertImpl caCert;
	private static X509CertImpl userCert;

	@BeforeClass
	public static void setUp() throws Exception {
		Fixtures.providers();
		caKeys = Fixtures.keyPair();
		userKeys = Fixtures.keyPair();
		caCert = Fixtures.certificate("C=KR,O=CA,OU=Test,CN=CA", caKeys, "C=KR,O=CA,OU=Test,CN=CA", caKeys.getPrivate(), 1);
		userCert = Fixtures.certificate("C=KR,O=Users,OU=Test,CN=User", userKeys, "C=KR,O=CA,OU=Test,CN=CA", caKeys.getPrivate(), 2);
	}

	/**
	 * Auth code AUTH0001 is the MAC secret the checks expect; the old signing key and certificates
	 * are those of userKeys, so messages signed with the old key verify under
	 * userKeys.getPublic().
	 */
	private static CMPContext context() {
		CMPContext ctx = new CMPContext(2);
		ctx.setAuthCode("AUTH0001".getBytes());
		ctx.setSenderKID("REF0001".getBytes());
		ctx.setSender(new GeneralName("DN:" + userCert.getSubjectDN().getName()));
		ctx.setRecipient(1, " ");
		ctx.setIdn("8001011234567");
		ctx.setKeysize(1024);
		ctx.setRequestCertNum(2);
		ctx.setGENMType(1);
		ctx.setIssuerEncCert(caCert);
		ctx.setOldSignCertificate(userCert);
		ctx.setOldEncCertificate(userCert);
		ctx.setOldSignPrivKey(userKeys.getPrivate());
		ctx.setSignCertificate(userCert);
		return ctx;
	}

	@Test
	public void genericFormatterBodiesVerify() throws Exception {
		CMPContext ctx = context();
		ctx.setKeysize(1152);
		// Body types are given as raw numbers; the first three are checked under the auth code
		// MAC, the rest under the user signature.
		int[] types = { 0, 24, 19, 2, 7, 11 };
		for (int i = 0; i < types.length; i++) {
			PKIMessage msg = PKIMessageFormatter.format(ctx, types[i]);
			// ir and the confirmations that follow it are MAC protected, the others signed.
			check(msg, types[i], i < 3 ? (Object) "AUTH0001".getBytes() : userKeys.getPublic(), ctx.getSignPubKey(), null);
			// cr and kur make keys of the context's size
			if (types[i] == 2 || types[i] == 7)
				assertEquals(1152, ((RSAPublicKey) ctx.getSignPubKey()).getModulus().bitLength());
		}
	}

	@Test
	public void yesSignKeyUpdateNamesItsRecipient() throws Exception {
		CMPContext ctx = context();
		PKIMessage kur = PKIMessageFormatter_YesSign.format(ctx, 7);
		org.bouncycastle.asn1.x509.GeneralName recipient = org.bouncycastle.asn1.cmp.PKIMessage.getInstance(kur.getEncoded()).getHeader().getRecipient();
		// The header of the key update message must name its recipient as an rfc822Name.
		assertEquals(org.bouncycastle.asn1.x509.GeneralName.rfc822Name, recipient.getTagNo());
	}

	@Test
	public void signGateFormatterBodiesVerify() throws Exception {
		CMPContext ctx = context();
		int[] types = { 0, 9, 7, 19, 21 };
		for (int i = 0; i < types.length; i++) {
			PKIMessage msg = PKIMessageFormatter_SignGate.format(ctx, types[i]);
			// Type 7 is checked under the user key, types 0 and 9 under the auth code, and 19 and
			// 21 as carrying no protection.
			Object key = (types[i] == 7) ? userKeys.getPublic() : (types[i] < 19) ? (Object) "AUTH0001".getBytes() : null;
			check(msg, types[i], key, ctx.getSignPubKey(), ctx.getEncPubKey());
		}
	}

	/**
	 * Checks what Bouncy Castle reads of the message, its protection under key (none when key is
	 * null) and the signature POPs of the new keys.
	 */
	private static void check(PKIMessage msg, int type, Object key, PublicKey signKey, PublicKey encKey) throws Exception {
		byte[] der = msg.getEncoded();
		// Bouncy Castle must read the same body tag from the encoding.
		assertEquals(type, org.bouncycastle.asn1.cmp.PKIMessage.getInstance(der).getBody().getType());
		PKIMessage received = new PKIMessage(der);
		assertEquals(type, received.getContentType());
		if (key == null) {
			assertFalse(received.hasProtection());
		} else {
			assertTrue("protection of " + type, received.verify(key));
			// A wrong key of the same kind must fail: the CA public key for signatures, AUTH0002
			// for MACs.
			assertFalse(received.verify(key instanceof PublicKey ? (Object) caKeys.getPublic() : "AUTH0002".getBytes()));
		}
		if (received.getContentBody() instanceof CertReqMessages) {
			CertReqMessages reqs = (CertReqMessages) received.getContentBody();
			assertTrue("POP of " + type, reqs.elementAt(0).getProofOfPossession().verifySignature(signKey));
			// A second request, when present, carries the POP of the encryption key.
			if (reqs.size() > 1)
				assertTrue(reqs.elementAt(1).getProofOfPossession().verifySignature(encKey));
		}
	}
}
