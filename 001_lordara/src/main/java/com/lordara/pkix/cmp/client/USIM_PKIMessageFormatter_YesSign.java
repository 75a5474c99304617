/*
 * Builds CMP request messages (initialization, key update, confirmation and general) from the
 * values held in a CMPContext, with key generation and signing done through a USIM adapter. The
 * format method picks a private builder by body type. The builder fills the header from the
 * context, adds the body, stores a protection algorithm ID in the context, and then calls
 * genPKIProtection. That method reads the stored ID back to choose MAC or signature protection.
 * The context is read and written throughout (signing public key, request ID, key size, protection
 * ID), and the adapter carries the generated key pair and the EVID random from one step of a build
 * to the next.
 */
package com.lordara.pkix.cmp.client;

import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.EVID;
import com.lordara.asn1.useful.GeneralName;
import com.lordara.asn1.useful.HashContent;
import com.lordara.asn1.useful.IssuerAndSerialNumber;
import com.lordara.asn1.useful.Name;
import com.lordara.pkix.cmp.GeneralMessage;
import com.lordara.pkix.cmp.PBMParameter;
import com.lordara.pkix.cmp.PKIBody;
import com.lordara.pkix.cmp.PKIHeader;
import com.lordara.pkix.cmp.PKIMessage;
import com.lordara.pkix.cmp.client.util.PKIMessageDump;
import com.lordara.pkix.cmp.crmf.CertReqMessages;
import com.lordara.pkix.cmp.crmf.CertReqMsg;
import com.lordara.pkix.cmp.crmf.CertTemplate;
import com.lordara.pkix.cmp.crmf.PKMACValue;
import com.lordara.pkix.cmp.crmf.ProofOfPossession;
import com.lordara.pkix.cmp.crmf.control.CertId;
import com.lordara.x509.X509CertImpl;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Hashtable;

/**
 * USIM_PKIMessageFormatter_YesSign class builds the PKIMessages to be sent,
 * using a USIM adapter for key generation and signing.
 */
public class USIM_PKIMessageFormatter_YesSign {

	/**
	 * USIM Adapter instance for sign/verify
	 */
	private USIMAdapter usimAdap;

	/**
	 * Constructor for USIM_PKIMessageFormatter_YesSign
	 */
	public USIM_PKIMessageFormatter_YesSign(USIMAdapter usimAdap) {
		// The single adapter is used by every builder and by genPKIProtection, so key generation,
		// POP signing and message signing in one call all go through the same instance.
		this.usimAdap = usimAdap;
	}

	/**
	 * format a PKIMessage
	 * 
	 * @param ctx
	 *            a data structure to communicate with other class
	 * 
	 * @param body_type
	 *            requesting body_type
	 * 
	 * @return a PKIMessage
	 * 
	 * @exception Exception
	 *                when PKIMessage can't be generated
	 * 
	 */
	public PKIMessage format(CMPContext ctx, int body_type) throws Exception {

		// ret and fileName are set together in each supported case, so the dump below always
		// receives a built message and its file name.
		PKIMessage ret = null;
		String fileName = null;

		// Any other type throws before anything is dumped.
		switch (body_type) {
		case PKIBody.ir:
			ret = formatIR(ctx);

			fileName = "ir_yessign_usim.dump";

			break;
		case PKIBody.kur:
			ret = formatKUR(ctx);

			fileName = "kur_yessign_usim.dump";

			break;
		case PKIBody.conf:
			ret = formatConf(ctx);

			fileName = "conf_yessign_usim.dump";

			break;
		case PKIBody.genm:
			ret = formatGENM(ctx);

			fileName = "genm_yessign_usim.dump";

			break;
		default:
			throw new Exception("Not Yet Implemented");
		} /* end of switch */

		// A failed dump is only printed; the built message is still returned, so file output never
		// blocks sending.
		try {
			PKIMessageDump.dumpFile(ret, fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;

	} /* end of format(CMPContext ctx, int body_type) */

	/**
	 * Generates signing InitializationRequest
	 * 
	 * @param ctx
	 *            a data structure to communicate with other class
	 * 
	 */
	private PKIMessage formatIR(CMPContext ctx) throws CMPException {
		PKIMessage ir = new PKIMessage();

		String key_size = "";
		// A key size of -1 means the context has none. In that case the size comes as a string
		// from the free-text table; otherwise the int is turned into its decimal string, for
		// example 2048 becomes "2048".
		int keySize = ctx.getKeysize();

		if (keySize != -1) {

			key_size = (new StringBuffer(String.valueOf(keySize)).toString());

		} else {
			Hashtable freeText = ctx.getFreeText(); // it includes information
			// for requesting keypair
			// information.(key_size, key_domain)
			key_size = (String) freeText.get("key_size");
		}

		/*
		 * generate PKIHeader
		 */

		PKIHeader hdr = ir.getHeader();
		hdr.setVersion(ctx.getVersion());

		// Unlike the key-update and general builders, the IR header sets no sender. The recipient
		// is a GeneralName of choice 1 holding a single space.
		GeneralName gn = new GeneralName();
		gn.set(1, " ");
		hdr.setRecipient(gn);

		hdr.setSenderKID(ctx.getSenderKID());
		hdr.setRecipKID(ctx.getRecipientKID());

		// A new transaction ID and sender nonce are generated here. formatConf later reads these
		// back from the context instead of generating new ones.
		hdr.setTransacID(ctx.genTransactionID());
		hdr.setSenderNonce(ctx.genSenderNonce());

		/*
		 * generate Signature Cert Request
		 */
		CertReqMessages reqs = new CertReqMessages();

		CertReqMsg signCertReq = new CertReqMsg();

		// Request ID 0 is also recorded in the context, so later processing can match the response
		// to this single request.
		signCertReq.setCertReqId(0);
		ctx.setSignCertReqID(0);

		CertTemplate signCertTmpl = new CertTemplate();

		try {
			// The key pair is generated inside the adapter first, because the POP below is signed
			// through that same adapter. A parse or key failure surfaces as a CMPException with
			// code 1.
			usimAdap.bufferGenerateKeyPair(Integer.parseInt(key_size));
			RSAPublicKey pubKey = (RSAPublicKey) usimAdap.getBufferPublicKey();

			ctx.setSignPubKey(pubKey);
			signCertTmpl.setPublicKey(pubKey);

		} catch (Exception e) {
			throw new CMPException(1,
					"keypair generate failed[" + e.toString() + "]");
		}

		signCertReq.setCertTemplate(signCertTmpl);

		/*
		 * generate EVID
		 */
		try {
			// The EVID hashes the context's idn value and names the issuer encryption certificate
			// by issuer and serial, using that certificate's public key. The encoded result goes
			// into the request's regInfo under EVID.OID.
			HashContent hContent = new HashContent(ctx.getIdn());

			X509CertImpl cert = (X509CertImpl) ctx.getIssuerEncCert();

			IssuerAndSerialNumber issuerAndSerial = new IssuerAndSerialNumber();

			issuerAndSerial.set(cert);

			EVID evid = new EVID();

            evid.set(0,
                    AlgorithmID.SHA256,
                    AlgorithmID.rsaEncryption,
                    issuerAndSerial,
                    hContent,
                    cert.getPublicKey());


			signCertReq.addRegInfo(EVID.OID, evid.getEncoded());

			// The random produced inside HashContent is handed to the adapter, so the adapter
			// holds the same value that was used in the EVID.
			usimAdap.setBufferRandom(hContent.getRandom());

		} catch (Exception e) {
			e.printStackTrace();
			throw new CMPException(1,
					"fail to generate EVID[" + e.toString() + "]");
		}

		/*
		 * Cert ReqMsg's Proof Of possession
		 */
		try {

			ProofOfPossession pop = signCertReq.getProofOfPossession();

			// set a temporary POPOSigningKey
			PKMACValue pmv = new PKMACValue(ctx.getAuthCode(), ctx
					.getSignPubKey());

			// The POP is first filled with a PKMAC value built from the auth code and the new
			// public key. signSignature then signs it with the algorithm chosen below.
			pop.setSignature(pmv, ctx.getSignPubKey());

			String signAlgorithm = ctx.getSignAlgorithm();

			// An explicit signature algorithm from the context wins, and only the four RSA names
			// are accepted. Any other name throws, and the catch rethrows it as "fail to generate
			// POP[...]".
			if (!signAlgorithm.equals("")) {
				AlgorithmID aid = null;

				if (signAlgorithm.equals("SHA1withRSA")) {
					aid = AlgorithmID.SHA1WithRSA;
				} else if (signAlgorithm.equals("SHA256withRSA")) {
					aid = AlgorithmID.SHA256WithRSA;
				} else if (signAlgorithm.equals("SHA384withRSA")) {
					aid = AlgorithmID.SHA384WithRSA;
				} else if (signAlgorithm.equals("SHA512withRSA")) {
					aid = AlgorithmID.SHA512WithRSA;
				} else {
					throw new Exception("Invalid algorithm: " + signAlgorithm);
				}

				pop.signSignature(this.usimAdap, aid, true);
			} else {
				AlgorithmID aid = null;

				// With no explicit algorithm, the key size decides: "1024" gives SHA1WithRSA and
				// "2048" gives SHA256WithRSA. Any other size, for example "4096", fails the
				// request.
				if (key_size.equals("1024")) {
					aid = AlgorithmID.SHA1WithRSA;
				} else if (key_size.equals("2048")) {
					aid = AlgorithmID.SHA256WithRSA;
				} else {
					throw new Exception("Invalid key_size: " + key_size);
				}

				pop.signSignature(this.usimAdap, aid, true);
			}

		} catch (Exception e) {

			e.printStackTrace();
			throw new CMPException(1,
					"fail to generate POP[" + e.toString() + "]");
		}

		// The request is added only after its POP is signed, so the body carries exactly one
		// finished request.
		reqs.add(signCertReq);

		try {
			ir.setContent(PKIBody.ir, reqs);
		} catch (Exception e) {
			throw new CMPException(1,
					"fail to generate PKIMessage[" + e.toString() + "]");
		}

		PBMParameter macparam = new PBMParameter();

		// These MAC parameters are encoded into an AlgorithmID under the OID that genPKIProtection
		// treats as MAC protection, so the IR is protected with the auth code.
		macparam.setETRIParam();

		AlgorithmID id = null;

		try {
			id = new AlgorithmID("1.2.840.113533.7.66.13", macparam
					.getEncoded());
		} catch (Exception ign) {
			ign.printStackTrace();
		}

		ctx.setProtectionAlgID(id);

		// for protection of PKIMessage
		genPKIProtection(ctx, ir);

		return ir;
	} /* end of formatIR(CMPContext ctx) */

	/**
	 * Generate signing KeyUpdateRequest
	 * 
	 * @param ctx
	 *            a data structure to communicate with other class
	 */
	private PKIMessage formatKUR(CMPContext ctx) throws CMPException {
		PKIMessage kur = new PKIMessage();

		String key_size = "";
		int keySize = ctx.getKeysize();

		if (keySize != -1) {
			// With no key size in the context, the new key matches the old signing certificate's
			// modulus length. For example, a 2048-bit modulus gives keySize 2048, which is also
			// written back into the context.
			key_size = (new StringBuffer(String.valueOf(keySize)).toString());
		} else { // take the key size from the old signing certificate
			X509CertImpl cert = (X509CertImpl) ctx.getOldSignCertificate();
			RSAPublicKey pubKey = (RSAPublicKey) cert.getPublicKey();

			keySize = pubKey.getModulus().bitLength();
			key_size = (new StringBuffer(String.valueOf(keySize)).toString());

			// keysize set to CMPContext
			ctx.setKeysize(keySize);
		}

		/*
		 * generate PKIHeader
		 */

		PKIHeader kurHeader = kur.getHeader();
		kurHeader.setVersion(ctx.getVersion());

		kurHeader.setSender(ctx.getSender());

		GeneralName gn = new GeneralName();
		gn.set(1, " ");
		kurHeader.setRecipient(gn);
		kurHeader.setSenderKID(ctx.getSenderKID());
		kurHeader.setRecipKID(ctx.getRecipientKID());

		kurHeader.setTransacID(ctx.genTransactionID());
		kurHeader.setSenderNonce(ctx.genSenderNonce());

		/*
		 * generate Signature Cert Request
		 */
		CertReqMessages reqs = new CertReqMessages();

		CertReqMsg signCertReq = new CertReqMsg();

		signCertReq.setCertReqId(0);
		ctx.setSignCertReqID(0);

		CertTemplate signCertTmpl = new CertTemplate();

		try {
			// The int keySize is passed directly here. Both branches above leave it set, so the
			// old-certificate branch also produces the right size.
			usimAdap.bufferGenerateKeyPair(keySize);

			PublicKey pubKey = usimAdap
					.getBufferPublicKey();
			ctx.setSignPubKey(pubKey);
			signCertTmpl.setPublicKey(pubKey);

		} catch (Exception e) {
			throw new CMPException(1,
					"keypair generate failed[" + e.toString() + "]");
		}

		// Add SubjectDN
		signCertTmpl.setSubjectDN(((X509Certificate) ctx
				.getOldSignCertificate()).getSubjectDN().toString());

		// The template now carries the new public key and the subject DN copied from the old
		// signing certificate.
		signCertReq.setCertTemplate(signCertTmpl);

		/*
		 * generate EVID
		 */
		try {
			HashContent hContent = new HashContent(ctx.getIdn());

			X509CertImpl cert = (X509CertImpl) ctx.getIssuerEncCert();

			IssuerAndSerialNumber issuerAndSerial = new IssuerAndSerialNumber();

			issuerAndSerial.set(cert);

			EVID evid = new EVID();

            evid.set(0,
                    AlgorithmID.SHA256,
                    AlgorithmID.rsaEncryption,
                    issuerAndSerial,
                    hContent,
                    cert.getPublicKey());

			signCertReq.addRegInfo(EVID.OID, evid.getEncoded());

			usimAdap.setBufferRandom(hContent.getRandom());

		} catch (Exception e) {
			e.printStackTrace();
			throw new CMPException(1,
					"fail to generate EVID[" + e.toString() + "]");
		}

		/*
		 * Add CRMF Control
		 */
		try {

			// The control built here carries the old signing certificate's issuer name and serial
			// number as a CertId, which identifies the certificate being updated.
			X509Certificate oldCert = (X509Certificate) ctx
					.getOldSignCertificate();

			Name name = new Name(oldCert.getIssuerDN().getName());

			CertId certid = new CertId();
			certid.setSerialNumber(oldCert.getSerialNumber());
			certid.setIssuer(name);

			signCertReq.addControl(new ASN1OID("1.3.6.1.5.5.7.5.1.5"), certid);

		} catch (Exception e) {
			e.printStackTrace();
			throw new CMPException(1,
					"fail to add oldCertID control[" + e.toString() + "]");

		}

		/*
		 * Cert ReqMsg's Proof Of possession
		 */
		try {
			ProofOfPossession pop = signCertReq.getProofOfPossession();

			// set a temporary POPOSigningKey
			PKMACValue pmv = new PKMACValue("dummy".getBytes(), ctx
					.getSignPubKey());

			// Unlike formatIR, the temporary PKMAC value is keyed with a fixed byte string rather
			// than the context's auth code. The real POP comes from signSignature below.
			pop.setSignature(pmv, ctx.getSignPubKey());

			String signAlgorithm = ctx.getSignAlgorithm();

			if (!signAlgorithm.equals("")) {
				AlgorithmID aid = null;

				if (signAlgorithm.equals("SHA1withRSA")) {
					aid = AlgorithmID.SHA1WithRSA;
				} else if (signAlgorithm.equals("SHA256withRSA")) {
					aid = AlgorithmID.SHA256WithRSA;
				} else if (signAlgorithm.equals("SHA384withRSA")) {
					aid = AlgorithmID.SHA384WithRSA;
				} else if (signAlgorithm.equals("SHA512withRSA")) {
					aid = AlgorithmID.SHA512WithRSA;
				} else {
					throw new Exception("Invalid algorithm: " + signAlgorithm);
				}

				pop.signSignature(this.usimAdap, aid, true);
			} else {
				AlgorithmID aid = null;

				// With no explicit algorithm, the old certificate's signature algorithm name is
				// used, and only SHA1withRSA and SHA256withRSA are accepted.
				X509CertImpl cert = (X509CertImpl) ctx.getOldSignCertificate();
				signAlgorithm = cert.getSigAlgName();

				if (signAlgorithm.equals("SHA1withRSA")) {
					aid = AlgorithmID.SHA1WithRSA;
				} else if (signAlgorithm.equals("SHA256withRSA")) {
					aid = AlgorithmID.SHA256WithRSA;
				} else {
					throw new Exception("Invalid signAlgorithm: "
							+ signAlgorithm);
				}

				pop.signSignature(this.usimAdap, aid, true);
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new CMPException(1,
					"fail to generate POP[" + e.toString() + "]");
		}

		reqs.add(signCertReq);

		try {
			kur.setContent(PKIBody.kur, reqs);
		} catch (Exception e) {
			throw new CMPException(1,
					"fail to generate PKIMessage[" + e.toString() + "]");
		}

		// attach the old signing certificate
		kur.addExtraCertificate((X509Certificate) ctx.getOldSignCertificate());

		// The protection algorithm is taken from the old certificate's signature algorithm name,
		// which never equals the MAC OID. So the KUR is signed through the adapter, and the old
		// certificate travels in extraCerts.
		String signAlg = ((X509Certificate) ctx.getOldSignCertificate())
				.getSigAlgName();

		AlgorithmID id = new AlgorithmID(signAlg);
		ctx.setProtectionAlgID(id);

		// for protection of PKIMessage
		genPKIProtection(ctx, kur);

		return kur;
	} /* end of formatKUR(CMPContext ctx) */

	/**
	 * Generate a general message (GENM)
	 * 
	 * @param ctx
	 *            a data structure to communicate with other class
	 * 
	 */
	private PKIMessage formatGENM(CMPContext ctx) throws CMPException {
		PKIMessage genm = new PKIMessage();

		/*
		 * generate PKIHeader
		 */

		PKIHeader genmHdr = genm.getHeader();
		genmHdr.setVersion(ctx.getVersion());

		genmHdr.setSender(ctx.getSender());

		GeneralName gn = new GeneralName();
		gn.set(1, " ");
		genmHdr.setRecipient(gn);

		genmHdr.setSenderKID(ctx.getSenderKID());

		genmHdr.setTransacID(ctx.genTransactionID());
		genmHdr.setSenderNonce(ctx.genSenderNonce());

		/*
		 * create body
		 */

		GeneralMessage msg = new GeneralMessage();

		// Only GENM types 1 and 2 are supported

		int type = ctx.getGENMType();

		// Type 1 sends the header as built. Type 2 also sets the recipient KID, a message time and
		// the old signing certificate as an extra certificate. Any other type fails before the
		// body is set.
		switch (type) {

		case 1:
			break;

		case 2:
			genmHdr.setRecipKID(ctx.getRecipientKID());
			genmHdr.setMessageTime();

			// for Message which need the sender's certificate
			genm.addExtraCertificate((X509Certificate) ctx
							.getOldSignCertificate());

			break;
		default:
			throw new CMPException(1,
					"not supported info type");
		}

		try {
			genm.setContent(PKIBody.genm, msg);
		} catch (Exception e) {
			throw new CMPException(1,
					"fail to generate PKIMessage[" + e.toString() + "]");
		}

		AlgorithmID id;

		// A non-null auth code selects MAC protection with the same parameters as the IR. Without
		// one, the message is signed through the adapter with SHA1WithRSA.
		if (ctx.getAuthCode() != null) {

			PBMParameter macparam = new PBMParameter();

			macparam.setETRIParam();

			id = null;

			try {
				id = new AlgorithmID("1.2.840.113533.7.66.13", macparam
						.getEncoded());
			} catch (Exception e) {
			}

			ctx.setProtectionAlgID(id);

		} else {
			id = AlgorithmID.SHA1WithRSA;
			ctx.setProtectionAlgID(id);
		}

		// for protection of PKIMessage
		genPKIProtection(ctx, genm);

		return genm;

	}

	/**
	 * Generate Confirmation message
	 * 
	 * @param ctx
	 *            a data structure to communicate with other class
	 * 
	 */
	private PKIMessage formatConf(CMPContext ctx) throws CMPException {
		PKIMessage conf = new PKIMessage();

		/*
		 * generate PKIHeader
		 */

		PKIHeader confHeader = conf.getHeader();
		confHeader.setVersion(ctx.getVersion());

		// The confirmation reuses the recipient, nonces and transaction ID already held in the
		// context. The recipient nonce is expected to be the sender nonce of the server's reply.
		confHeader.setRecipient(ctx.getRecipient());

		confHeader.setSenderNonce(ctx.getSenderNonce());
		confHeader.setRecipNonce(ctx.getRecipientNonce());
		confHeader.setTransacID(ctx.getTransactionID());

		confHeader.setSenderKID(ctx.getSenderKID());
		confHeader.setRecipKID(ctx.getRecipientKID());

		try {
			// A confirmation body has no content, so null is passed.
			conf.setContent(PKIBody.conf, null);
		} catch (Exception e) {
			System.err.println("this can't emerge!");
			throw new CMPException(1,
					"fail to generate PKIMessage[" + e.toString() + "]");
		}

		// for protection of PKIMessage

		genPKIProtection(ctx, conf);

		return conf;
	} /* end of formatConf(ctx) */

	private void genPKIProtection(CMPContext ctx, PKIMessage msg)
			throws CMPException {

		try {
			// The OID string comparison is the only switch between the two protection modes. A MAC
			// is keyed with the context's auth code, and anything else is signed through the
			// adapter.
			if (ctx.getProtectionAlgID().getAlg()
					.equals("1.2.840.113533.7.66.13")) {
				// fill PKIProtection field with MAC
				msg.mac(ctx.getAuthCode(), ctx.getProtectionAlgID());
			} else {
				// fill PKIProtection field with Signature
				msg.sign(this.usimAdap, ctx.getProtectionAlgID(), false);
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new CMPException(1,
					"fail to generate PKIProtection[" + e.toString() + "]");
		}
	} /* end of genPKIProtection(CMPContext ctx, PKIMessage msg) */

}
