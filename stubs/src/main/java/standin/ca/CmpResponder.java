/*
 * Part of the stand-in CA (see StandInCA), which stands in for the SignKorea and YesSign CMP
 * servers: it reads a request, authenticates it, checks it, issues and answers.
 */
package standin.ca;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cmp.CMPCertificate;
import org.bouncycastle.asn1.cmp.CMPObjectIdentifiers;
import org.bouncycastle.asn1.cmp.CertOrEncCert;
import org.bouncycastle.asn1.cmp.CertRepMessage;
import org.bouncycastle.asn1.cmp.CertResponse;
import org.bouncycastle.asn1.cmp.CertifiedKeyPair;
import org.bouncycastle.asn1.cmp.ErrorMsgContent;
import org.bouncycastle.asn1.cmp.GenRepContent;
import org.bouncycastle.asn1.cmp.InfoTypeAndValue;
import org.bouncycastle.asn1.cmp.KeyRecRepContent;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIHeader;
import org.bouncycastle.asn1.cmp.PKIHeaderBuilder;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org.bouncycastle.asn1.crmf.CRMFObjectIdentifiers;
import org.bouncycastle.asn1.crmf.CertId;
import org.bouncycastle.asn1.crmf.CertReqMessages;
import org.bouncycastle.asn1.crmf.CertReqMsg;
import org.bouncycastle.asn1.crmf.EncryptedKey;
import org.bouncycastle.asn1.crmf.EncryptedValue;
import org.bouncycastle.asn1.crmf.POPOSigningKey;
import org.bouncycastle.asn1.crmf.POPOSigningKeyInput;
import org.bouncycastle.asn1.crmf.ProofOfPossession;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;

/**
 * Computes the answer to one CMP request.
 */
class CmpResponder {

	private static final AlgorithmIdentifier SHA256_RSA =
		new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.113549.1.1.11"), DERNull.INSTANCE);
	private static final ASN1ObjectIdentifier SIGN_CA_CERT = new ASN1ObjectIdentifier("1.2.410.200005.1.10.1");

	private final StandInCA ca;
	private final SecureRandom random = new SecureRandom();

	CmpResponder(StandInCA ca) {
		this.ca = ca;
	}

	/**
	 * Returns the DER answer; an empty array when none is sent (a conf in RFC 2510 framing), null
	 * when the request is not a PKIMessage.
	 */
	byte[] answer(byte[] der, boolean yesSign, boolean rfc2510) {
		PKIMessage req;
		try {
			req = PKIMessage.getInstance(der);
			req.getHeader().getSenderNonce();
		} catch (Exception e) {
			StandInCA.log("unreadable request: " + e);
			return null;
		}
		try {
			synchronized (ca) {
				return process(req, der, yesSign, rfc2510);
			}
		} catch (Exception e) {
			StandInCA.log("internal error: " + e);
			return error(req, 1099, PKIFailureInfo.systemFailure, "internal error");
		}
	}

	private byte[] process(PKIMessage req, byte[] der, boolean yesSign, boolean rfc2510) throws Exception {
		PKIHeader h = req.getHeader();
		int type = req.getBody().getType();
		AlgorithmIdentifier prot = h.getProtectionAlg();
		StandInCA.Registration reg = null;
		StandInCA.Issued signer = null;
		boolean pbm = false;

		if (prot == null) {
			if (type != PKIBody.TYPE_GEN_MSG && type != PKIBody.TYPE_CONFIRM)
				return error(req, 1002, PKIFailureInfo.badMessageCheck, "message is not protected");
		} else if (prot.getAlgorithm().equals(CMPObjectIdentifiers.passwordBasedMac)) {
			pbm = true;
			reg = (h.getSenderKID() == null) ? null
				: (StandInCA.Registration) ca.registrations.get(new String(h.getSenderKID().getOctets(), "US-ASCII"));
			if (reg == null)
				return error(req, 1001, PKIFailureInfo.badRequest, "unknown reference number");
			byte[] mac = Protection.mac(prot, reg.auth.getBytes("US-ASCII"), Protection.protectedPart(der), ca.bc);
			if (!Arrays.equals(mac, req.getProtection().getBytes()))
				return error(req, 1002, PKIFailureInfo.badMessageCheck, "message verification failed");
		} else {
			signer = findSigner(req);
			if (signer == null)
				return error(req, 1001, PKIFailureInfo.badCertId, "unknown certificate");
			if (!Protection.verify(prot, publicKey(signer.cert.getSubjectPublicKeyInfo()), Protection.protectedPart(der),
				req.getProtection().getBytes(), ca.bc))
				return error(req, 1002, PKIFailureInfo.badMessageCheck, "message verification failed");
			reg = signer.reg;
		}
		StandInCA.log((rfc2510 ? "tcp " : "") + "body " + type + " from " + (reg == null ? "-" : reg.ref)
			+ (signer == null ? "" : " serial " + signer.cert.getSerialNumber()));

		switch (type) {
			case PKIBody.TYPE_INIT_REQ:
			case PKIBody.TYPE_CERT_REQ:
			case PKIBody.TYPE_KEY_UPDATE_REQ:
			case PKIBody.TYPE_KEY_RECOVERY_REQ:
				return certRequest(req, type, reg, signer, pbm);
			case PKIBody.TYPE_GEN_MSG:
				if (signer != null && !signer.current)
					return error(req, 1001, PKIFailureInfo.certRevoked, "certificate not current");
				return genp(req, reg, signer, yesSign);
			case PKIBody.TYPE_CONFIRM:
			case PKIBody.TYPE_CERT_CONFIRM:
				StandInCA.log("confirmed by " + (reg == null ? "-" : reg.ref));
				return (rfc2510 && type == PKIBody.TYPE_CONFIRM) ? new byte[0]
					: reply(req, PKIBody.TYPE_CONFIRM, DERNull.INSTANCE, reg, null, null);
			default:
				return error(req, 1003, PKIFailureInfo.badRequest, "unsupported body type " + type);
		}
	}

	/**
	 * The signer's certificate: extraCerts[0], the senderKID as key identifier or as decimal
	 * serial, the oldCertID serial, or the sender's current signing certificate.
	 */
	private StandInCA.Issued findSigner(PKIMessage req) throws Exception {
		PKIHeader h = req.getHeader();
		List candidates = new ArrayList();
		if (req.getExtraCerts() != null && req.getExtraCerts().length > 0)
			candidates.add(req.getExtraCerts()[0].getX509v3PKCert().getSerialNumber().getValue());
		byte[] kid = (h.getSenderKID() == null) ? new byte[0] : h.getSenderKID().getOctets();
		String text = new String(kid, "US-ASCII");
		if (text.matches("[0-9]{1,10}"))
			candidates.add(new BigInteger(text));
		if (req.getBody().getType() == PKIBody.TYPE_KEY_UPDATE_REQ) {
			CertId old = oldCertId(CertReqMessages.getInstance(req.getBody().getContent()).toCertReqMsgArray()[0]);
			if (old != null)
				candidates.add(old.getSerialNumber().getValue());
		}
		for (Iterator i = ca.issued.values().iterator(); i.hasNext();) {
			StandInCA.Issued c = (StandInCA.Issued) i.next();
			SubjectKeyIdentifier ski = SubjectKeyIdentifier.fromExtensions(c.cert.getExtensions());
			boolean sender = h.getSender().getTagNo() == GeneralName.directoryName
				&& X500Name.getInstance(h.getSender().getName()).equals(c.cert.getSubject());
			if ((ski != null && Arrays.equals(ski.getKeyIdentifier(), kid)) || (sender && c.current && !c.enc))
				candidates.add(c.cert.getSerialNumber());
		}
		for (int i = 0; i < candidates.size(); i++) {
			StandInCA.Issued c = (StandInCA.Issued) ca.issued.get(candidates.get(i));
			if (c != null && !c.enc)
				return c;
		}
		return null;
	}

	private static CertId oldCertId(CertReqMsg msg) {
		if (msg.getCertReq().getControls() == null)
			return null;
		AttributeTypeAndValue[] controls = msg.getCertReq().getControls().toAttributeTypeAndValueArray();
		for (int i = 0; i < controls.length; i++) {
			if (controls[i].getType().equals(CRMFObjectIdentifiers.id_regCtrl_oldCertID))
				return CertId.getInstance(controls[i].getValue());
		}
		return null;
	}

	/**
	 * ir, cr, kur and krr: checks every request, then issues for all of them or for none.
	 */
	private byte[] certRequest(PKIMessage req, int type, StandInCA.Registration reg, StandInCA.Issued signer, boolean pbm)
			throws Exception {
		CertReqMsg[] msgs = CertReqMessages.getInstance(req.getBody().getContent()).toCertReqMsgArray();
		String fail = null;
		int failBit = 0;
		if (msgs.length > reg.certs) {
			fail = "too many certificates requested";
			failBit = PKIFailureInfo.badRequest;
		} else if (type == PKIBody.TYPE_INIT_REQ && !reg.serials.isEmpty()) {
			fail = "reference number already used";
			failBit = PKIFailureInfo.duplicateCertReq;
		} else if (type == PKIBody.TYPE_KEY_RECOVERY_REQ && reg.serials.isEmpty()) {
			fail = "no certificate issued to this reference number";
			failBit = PKIFailureInfo.badCertId;
		} else if (signer != null && !signer.current) {
			fail = "old certificate not current";
			failBit = PKIFailureInfo.badCertId;
		}
		for (int i = 0; fail == null && i < msgs.length; i++) {
			SubjectPublicKeyInfo key = msgs[i].getCertReq().getCertTemplate().getPublicKey();
			int bits = ((RSAPublicKey) publicKey(key)).getModulus().bitLength();
			if (bits < 1024 || bits > 4096) {
				fail = "key size not accepted";
				failBit = PKIFailureInfo.badCertTemplate;
			} else if (!popVerifies(msgs[i], key, reg, pbm && type != PKIBody.TYPE_KEY_UPDATE_REQ)) {
				fail = "proof of possession failed";
				failBit = PKIFailureInfo.badPOP;
			} else if (signer != null && oldCertId(msgs[i]) != null
				&& !oldCertId(msgs[i]).getSerialNumber().getValue().equals(i == 0 ? signer.cert.getSerialNumber() : currentEnc(reg))) {
				fail = "oldCertID does not name a current certificate";
				failBit = PKIFailureInfo.badCertId;
			}
		}

		CertResponse[] responses = new CertResponse[msgs.length];
		X509CertificateHolder signCert = null;
		if (fail != null) {
			StandInCA.log("rejected: " + fail);
			PKIStatusInfo status = new PKIStatusInfo(PKIStatus.rejection, new PKIFreeText(fail), new PKIFailureInfo(failBit));
			for (int i = 0; i < msgs.length; i++)
				responses[i] = new CertResponse(msgs[i].getCertReq().getCertReqId(), status);
		} else {
			X500Name subject = (signer != null) ? signer.cert.getSubject()
				: new X500Name("C=KR,O=StandIn Users,OU=" + reg.ref + ",CN=" + reg.cn);
			for (Iterator it = reg.serials.iterator(); it.hasNext();)
				((StandInCA.Issued) ca.issued.get(it.next())).current = false;
			for (int i = 0; i < msgs.length; i++) {
				SubjectPublicKeyInfo key = msgs[i].getCertReq().getCertTemplate().getPublicKey();
				boolean signing = i == 0 && msgs[i].getPop().getType() == ProofOfPossession.TYPE_SIGNING_KEY;
				X509CertificateHolder cert = ca.issue(reg, subject, key, !signing);
				StandInCA.log("issued serial " + cert.getSerialNumber() + (signing ? " (sign)" : " (enc)"));
				CertOrEncCert c = signing ? new CertOrEncCert(new CMPCertificate(cert.toASN1Structure()))
					: new CertOrEncCert(new EncryptedKey(encrypt(cert.getEncoded(), key)));
				if (signing)
					signCert = cert;
				int status = reg.faults.contains("wait") ? 3 : reg.faults.contains("mods") ? 1 : 0;
				responses[i] = new CertResponse(msgs[i].getCertReq().getCertReqId(), new PKIStatusInfo(PKIStatus.getInstance(
					new ASN1Integer(status))), new CertifiedKeyPair(c), null);
			}
		}
		// Unlike a conforming CMP server, the "count" fault answers with one CertResponse fewer
		// than were requested, or with the only response twice.
		if (reg.faults.contains("count"))
			responses = (responses.length > 1) ? Arrays.copyOf(responses, responses.length - 1)
				: new CertResponse[] { responses[0], responses[0] };

		if (type == PKIBody.TYPE_KEY_RECOVERY_REQ) {
			ASN1EncodableVector krp = new ASN1EncodableVector();
			krp.add(responses[0].getStatus());
			if (signCert != null)
				krp.add(new DERTaggedObject(true, 0, new CMPCertificate(signCert.toASN1Structure())));
			if (responses.length > 1 && fail == null)
				krp.add(new DERTaggedObject(true, 2, new DERSequence(responses[1].getCertifiedKeyPair())));
			return reply(req, PKIBody.TYPE_KEY_RECOVERY_REP, KeyRecRepContent.getInstance(new DERSequence(krp)), reg, null,
				pbm ? req.getHeader().getProtectionAlg() : null);
		}
		AlgorithmIdentifier prot = (pbm && type != PKIBody.TYPE_KEY_UPDATE_REQ) ? req.getHeader().getProtectionAlg() : SHA256_RSA;
		return reply(req, type + 1, new CertRepMessage(null, responses), reg, null, prot);
	}

	private BigInteger currentEnc(StandInCA.Registration reg) {
		for (Iterator it = reg.serials.iterator(); it.hasNext();) {
			StandInCA.Issued c = (StandInCA.Issued) ca.issued.get(it.next());
			if (c.enc && c.current)
				return c.cert.getSerialNumber();
		}
		return null;
	}

	/**
	 * A signature POP verifies over its poposkInput with the template key, and a publicKeyMAC
	 * with the auth code when checkMac; a keyEncipherment POP is answered with an encrypted
	 * certificate.
	 */
	private boolean popVerifies(CertReqMsg msg, SubjectPublicKeyInfo key, StandInCA.Registration reg, boolean checkMac)
			throws Exception {
		ProofOfPossession pop = msg.getPop();
		if (pop == null)
			return false;
		if (pop.getType() == ProofOfPossession.TYPE_KEY_ENCIPHERMENT)
			return true;
		if (pop.getType() != ProofOfPossession.TYPE_SIGNING_KEY)
			return false;
		POPOSigningKey sk = POPOSigningKey.getInstance(pop.getObject());
		POPOSigningKeyInput input = sk.getPoposkInput();
		if (input != null && !input.getPublicKey().equals(key))
			return false;
		byte[] data = (input != null) ? input.getEncoded("DER") : msg.getCertReq().getEncoded("DER");
		if (!Protection.verify(sk.getAlgorithmIdentifier(), publicKey(key), data, sk.getSignature().getBytes(), ca.bc))
			return false;
		if (checkMac && input != null && input.getPublicKeyMAC() != null) {
			byte[] mac = Protection.mac(input.getPublicKeyMAC().getAlgId(), reg.auth.getBytes("US-ASCII"), key.getEncoded("DER"), ca.bc);
			return Arrays.equals(mac, input.getPublicKeyMAC().getValue().getBytes());
		}
		return true;
	}

	/**
	 * The encryption certificate as the CA sends it: SEED-CBC with the fixed IV under a fresh key
	 * that is RSA encrypted to the request's key; no symmAlg.
	 */
	private EncryptedValue encrypt(byte[] cert, SubjectPublicKeyInfo key) throws Exception {
		byte[] seedKey = new byte[16];
		random.nextBytes(seedKey);
		Cipher seed = Cipher.getInstance("SEED/CBC/PKCS5Padding", ca.bc);
		seed.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(seedKey, "SEED"), new IvParameterSpec("0123456789012345".getBytes("US-ASCII")));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", ca.bc);
		rsa.init(Cipher.ENCRYPT_MODE, publicKey(key));
		return new EncryptedValue(null, null, new DERBitString(rsa.doFinal(seedKey)), null, null, new DERBitString(seed.doFinal(cert)));
	}

	/**
	 * genp: both CA certificates, mapped by flavour, and one freeText with key_size and, when the
	 * user is to hold an encryption key, km_key_gen=users.
	 */
	private byte[] genp(PKIMessage req, StandInCA.Registration reg, StandInCA.Issued signer, boolean yesSign) throws Exception {
		boolean km = (signer == null) ? reg != null && reg.certs == 2 : currentEnc(reg) != null;
		String text = "key_size=" + (reg == null ? "2048" : reg.keySize) + "$" + (km ? "km_key_gen=users$" : "");
		CMPCertificate sign = new CMPCertificate(ca.signCert.toASN1Structure());
		CMPCertificate km2 = new CMPCertificate(ca.kmCert.toASN1Structure());
		GenRepContent content = new GenRepContent(new InfoTypeAndValue[] {
			new InfoTypeAndValue(CMPObjectIdentifiers.it_caProtEncCert, yesSign ? sign : km2),
			new InfoTypeAndValue(SIGN_CA_CERT, yesSign ? km2 : sign) });
		return reply(req, PKIBody.TYPE_GEN_REP, content, reg, new PKIFreeText(text), null);
	}

	private byte[] error(PKIMessage req, int code, int failBit, String text) {
		StandInCA.log("error " + code + ": " + text);
		try {
			return reply(req, PKIBody.TYPE_ERROR, new ErrorMsgContent(new PKIStatusInfo(PKIStatus.rejection, new PKIFreeText(text),
				new PKIFailureInfo(failBit)), new ASN1Integer(code), null), null, null, null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The reply header: the CA as sender, the request's sender as recipient, the time in whole
	 * seconds, the request's senderKID as recipKID, its transactionID, a fresh nonce and the
	 * request's as recipNonce. prot: the request's PBM to mirror with the auth code, or a
	 * signature algorithm of the CA; null for none. The registration's faults alter the answer.
	 */
	private byte[] reply(PKIMessage req, int type, ASN1Encodable content, StandInCA.Registration reg, PKIFreeText freeText,
			AlgorithmIdentifier prot) throws Exception {
		List faults = (reg == null) ? new ArrayList() : reg.faults;
		if (faults.contains("body") && type != PKIBody.TYPE_ERROR && type != PKIBody.TYPE_CONFIRM) {
			type = PKIBody.TYPE_CONFIRM;
			content = DERNull.INSTANCE;
		}
		PKIHeader h = req.getHeader();
		PKIHeaderBuilder b = new PKIHeaderBuilder(h.getPvno().intValueExact(), new GeneralName(StandInCA.SIGN_DN), h.getSender());
		b.setMessageTime(new DERGeneralizedTime(new Date(System.currentTimeMillis() / 1000 * 1000)));
		if (h.getSenderKID() != null)
			b.setRecipKID(h.getSenderKID().getOctets());
		if (h.getTransactionID() != null)
			b.setTransactionID(h.getTransactionID().getOctets());
		byte[] nonce = new byte[16];
		random.nextBytes(nonce);
		b.setSenderNonce(nonce);
		byte[] recipNonce = (h.getSenderNonce() == null) ? null : h.getSenderNonce().getOctets();
		// Unlike a conforming CMP server, the "nonce" fault replaces recipNonce with random bytes
		// of the same length instead of echoing the request's senderNonce.
		if (faults.contains("nonce") && recipNonce != null) {
			recipNonce = new byte[recipNonce.length];
			random.nextBytes(recipNonce);
		}
		if (recipNonce != null)
			b.setRecipNonce(recipNonce);
		if (freeText != null)
			b.setFreeText(freeText);
		if (prot != null) {
			b.setProtectionAlg(prot);
			if (!prot.getAlgorithm().equals(CMPObjectIdentifiers.passwordBasedMac))
				b.setSenderKID(SubjectKeyIdentifier.fromExtensions(ca.signCert.getExtensions()).getKeyIdentifier());
		}
		PKIHeader header = b.build();
		PKIBody body = new PKIBody(type, content);
		if (prot == null)
			return new PKIMessage(header, body).getEncoded("DER");
		byte[] part = new DERSequence(new ASN1Encodable[] { header, body }).getEncoded("DER");
		byte[] protection;
		if (prot.getAlgorithm().equals(CMPObjectIdentifiers.passwordBasedMac)) {
			protection = Protection.mac(prot, reg.auth.getBytes("US-ASCII"), part, ca.bc);
		} else {
			java.security.Signature sig = Protection.signature(prot, ca.bc);
			sig.initSign(ca.signKeys.getPrivate());
			sig.update(part);
			protection = sig.sign();
		}
		// Unlike a conforming CMP server, the "prot" fault flips one bit of the protection, so the
		// reply does not verify.
		if (faults.contains("prot"))
			protection[0] ^= 1;
		return new PKIMessage(header, body, new DERBitString(protection)).getEncoded("DER");
	}

	private PublicKey publicKey(SubjectPublicKeyInfo key) throws Exception {
		return KeyFactory.getInstance("RSA", ca.bc).generatePublic(new X509EncodedKeySpec(key.getEncoded("DER")));
	}
}
