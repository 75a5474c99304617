/*
 * Builds the CMP request messages (initialization, key update, general message and confirmation)
 * from the state held in a CMPContext. format picks the builder by body type, writes the result to
 * a dump file and returns it. Each builder fills the header, builds the body, stores a protection
 * algorithm in ctx and calls genPKIProtection, which either MACs with the auth code or signs with
 * the old signing key. The builders also write back into ctx the generated key pairs, request IDs
 * and protection algorithm. formatConf sets no protection algorithm, so it depends on one already
 * stored by an earlier call on the same ctx.
 */
package com.lordara.pkix.cmp.client;

import com.lordara.asn1.ASN1BitString;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.Attribute;
import com.lordara.asn1.useful.EVID;
import com.lordara.asn1.useful.GeneralName;
import com.lordara.asn1.useful.HashContent;
import com.lordara.asn1.useful.IssuerAndSerialNumber;
import com.lordara.asn1.useful.Name;
import com.lordara.pkcs.pkcs8.PrivateKeyInfo;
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
import com.lordara.provider.crypto.rsa.RSAPrivateCrtKeyImpl;
import com.lordara.x509.X509CertImpl;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Hashtable;

/**
 * Stateless holder of static builders; everything shared between calls lives in the CMPContext
 * passed in.
 */
public class PKIMessageFormatter_YesSign {
	
	/**
	 * Only ir, kur, conf and genm are handled; any other body type throws before anything is built
	 * or dumped.
	 */
	public static PKIMessage format(CMPContext ctx, int body_type) throws Exception {
		PKIMessage ret = null;
		String fileName = null;
		
		switch(body_type) {		
		case PKIBody.ir:
			ret = formatIR(ctx);
			fileName = "ir_yessign.dump";
			break;
		case PKIBody.kur:
			ret = formatKUR(ctx);
			fileName = "kur_yessign.dump";
			break;
		case PKIBody.conf:
			ret = formatConf(ctx);
			fileName = "conf_yessign.dump";
			break;
		case PKIBody.genm:
			ret = formatGENM(ctx);
			fileName = "genm_yessign.dump";
			break;
		default:
			throw new Exception("Not Yet Implemented");
		}
		
		// A failure to write the dump file is only printed, so the built message is still returned
		// to the caller.
		try {
			PKIMessageDump.dumpFile(ret, fileName);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	private static PKIMessage formatIR(CMPContext ctx)
			throws CMPException {
		PKIMessage ir = new PKIMessage();

		String key_size="";
		
		java.security.interfaces. RSAPrivateKey privKey  = null;
		java.security.interfaces. RSAPublicKey pubKey = null;
		
		// Set key size
		int keySize = ctx.getKeysize();
		// A key size of -1 means none was set in ctx, so the value is read as text from the
		// free-text table instead.
		if (keySize!=-1) {
			key_size = ""+keySize;
		}
		else {
			Hashtable freeText = ctx.getFreeText();
			// If the table has no "key_size" entry this is null, and the parseInt below fails,
			// surfacing as the CMPException about the key pair generator.
			key_size = (String) freeText.get("key_size");
		}
		
		// Set Header
		PKIHeader hdr = ir.getHeader();
		hdr.setVersion(ctx.getVersion());
		GeneralName gn = new GeneralName();
		// The recipient is a new one-space name under choice 1, not the recipient stored in ctx
		// that formatConf uses.
		gn.set(1, " ");
		hdr.setRecipient(gn);
		hdr.setSenderKID(ctx.getSenderKID());
		hdr.setRecipKID(ctx.getRecipientKID());
		// Transaction ID and sender nonce are freshly generated here; formatConf later reads them
		// back from ctx with the plain getters.
		hdr.setTransacID(ctx.genTransactionID());
		hdr.setSenderNonce(ctx.genSenderNonce());

		// Set Content
		CertReqMessages reqs = new CertReqMessages();
		KeyPairGenerator kpg = null;
		try {
			kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(Integer.parseInt(key_size));
		}
		catch (Exception e) {
			throw new CMPException(1,
					"fail to initialize keypair generator[" + e.toString() + "]");
		}
		
		// CertReqMsg for sign
		CertReqMsg signCertReq = new CertReqMsg();
		signCertReq.setCertReqId(0);
		// The request ID is kept in ctx as well as in the request, so both carry 0 for the signing
		// certificate.
		ctx.setSignCertReqID(0);
		
		// CertTemplate
		CertTemplate signCertTmpl = new CertTemplate();

		try {
			// The new signing key pair is stored in ctx before the registration-info block, which
			// reads the private key back from ctx.
			KeyPair kp = kpg.generateKeyPair();
			privKey = (RSAPrivateKey) kp.getPrivate();
			pubKey = (RSAPublicKey) kp.getPublic();
			ctx.setSignPubKey(pubKey);
			ctx.setSignPrivKey(privKey);

			signCertTmpl.setPublicKey(pubKey);
		} catch (Exception e) {
			throw new CMPException(1,
					"keypair generate failed[" + e.toString() + "]");
		}

		signCertReq.setCertTemplate(signCertTmpl);

		// Reg Info
		try {
			// The same HashContent feeds both the EVID registration info and the random attached
			// to the private key below.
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

			// attach the random of the hash content to the private key
			byte[] rawKey = ctx.getSignPrivKey().getEncoded();
			// The PKCS#8 encoding of the new private key is reparsed so an attribute can be added
			// to it.
			PrivateKeyInfo pkinfo = new PrivateKeyInfo(rawKey);

			Attribute attr = new Attribute("1.2.410.200004.10.1.1.3");
			DEREncoder enc = new DEREncoder();
			// The random from the hash content is wrapped as a DER bit string with 0 unused bits
			// and becomes the attribute value.
			enc.encodeBitString(new ASN1BitString(0, hContent.getRandom()));
			attr.add(enc.toByteArray());
			pkinfo.addAttribute(attr);
			
			// The signing private key in ctx is replaced by this rebuilt key carrying the
			// attribute, and the PoP below signs with it.
			RSAPrivateCrtKeyImpl rawPrivKey = new RSAPrivateCrtKeyImpl(pkinfo.getEncoded());
			ctx.setSignPrivKey(rawPrivKey);

		} catch (Exception e) {
			e.printStackTrace();
			throw new CMPException(1,
					"fail to generate EVID[" + e.toString() + "]");
		}

		// PoP
		try {
			ProofOfPossession pop = signCertReq.getProofOfPossession();
			// The PoP structure is filled using the auth code and the new public key before the
			// signature is computed over it.
			PKMACValue pmv = new PKMACValue(ctx.getAuthCode(), ctx.getSignPubKey());
			pop.setSignature(pmv, ctx.getSignPubKey());
			
			String signAlgorithm = ctx.getSignAlgorithm();
			// An explicit algorithm name in ctx takes precedence; only the four listed RSA names
			// are accepted, any other throws.
			if(!signAlgorithm.equals("")){
				AlgorithmID aid = null;
				if(signAlgorithm.equals("SHA1withRSA")){
					aid = AlgorithmID.SHA1WithRSA;
				}
				else if(signAlgorithm.equals("SHA256withRSA")){
					aid = AlgorithmID.SHA256WithRSA;
				}
				else if(signAlgorithm.equals("SHA384withRSA")){
					aid = AlgorithmID.SHA384WithRSA;
				}
				else if(signAlgorithm.equals("SHA512withRSA")){
					aid = AlgorithmID.SHA512WithRSA;
				}
				else {
					throw new Exception("Invalid algorithm: " + signAlgorithm);
				}
				pop.signSignature(ctx.getSignPrivKey(), aid, "Lordara");
			}
			else {
				AlgorithmID aid = null;
				// With no algorithm in ctx the choice follows the key size: "1024" gives
				// SHA1WithRSA, "2048" gives SHA256WithRSA, and anything else, such as "3072", is
				// rejected.
				if(key_size.equals("1024")){
					aid = AlgorithmID.SHA1WithRSA;
				}
				else if(key_size.equals("2048")){
					aid = AlgorithmID.SHA256WithRSA;
				} else {
					throw new Exception("Invalid key_size: " + key_size);
				}
				pop.signSignature(ctx.getSignPrivKey(), aid, "Lordara");			
			}


		} catch (Exception e) {
			e.printStackTrace();
			throw new CMPException(1,
					"fail to generate POP[" + e.toString() + "]");
		}
		
		reqs.add(signCertReq);

		// 
		// Key Exchange CertReqMsg
		//
		if (ctx.getRequestCertNum() == 2) {
			// A second request for an encryption certificate is added only when ctx asks for
			// exactly two certificates; it gets ID 1.
			CertReqMsg encCertReq = new CertReqMsg();
			encCertReq.setCertReqId(1);
			ctx.setEncCertReqID(1);
			
			// CertTemplate
			CertTemplate encCertTmpl = new CertTemplate();

			try {
				// The same generator is reused, so the encryption key has the same size as the
				// signing key.
				KeyPair kp = kpg.generateKeyPair();
				privKey = (RSAPrivateKey) kp.getPrivate();
				pubKey = (RSAPublicKey) kp.getPublic();
				ctx.setEncPubKey(pubKey);
				ctx.setEncPrivKey(privKey);

				encCertTmpl.setPublicKey(pubKey);
			} catch (Exception e) {
				throw new CMPException(1,
						"keypair generate failed[" + e.toString() + "]");
			}
			encCertReq.setCertTemplate(encCertTmpl);

			// PoP
			try {
				ProofOfPossession pop = encCertReq.getProofOfPossession();
				// This request carries no signature; its PoP is marked as key encipherment proven
				// later through an encrypted-certificate message.
				pop.setPOPSubSeqMsg(ProofOfPossession.KEY_ENCIPHERMENT, ProofOfPossession.SUBSEQMSG_ENC_CERT);
			}
			catch (Exception e) {
				e.printStackTrace();
				throw new CMPException(1, "fail to generate POP["
								+ e.toString() + "]");
			}
			
			reqs.add(encCertReq);
		}

		try {
			ir.setContent(PKIBody.ir, reqs);
		} catch (Exception e) {
			throw new CMPException(1, "fail to generate PKIMessage[" + e.toString() + "]");
		}
		
		// protectionAlg
		PBMParameter macparam = new PBMParameter();		
		// The MAC parameters are encoded into an AlgorithmID under the OID that genPKIProtection
		// recognises for MAC protection.
		macparam.setETRIParam();
		AlgorithmID id = null;
		try {
			id = new AlgorithmID("1.2.840.113533.7.66.13",
					macparam.getEncoded());
		} catch (Exception e) {}
		// If building the AlgorithmID threw, null is stored here and genPKIProtection then fails
		// with a CMPException.
		ctx.setProtectionAlgID(id);	        
		
		// Protection runs last because it covers the completed header and body.
		genPKIProtection(ctx, ir);

		return ir;
	}
	
	private static PKIMessage formatKUR(CMPContext ctx)
			throws CMPException {
		PKIMessage kur = new PKIMessage();

		String key_size="";
		java.security.interfaces. RSAPrivateKey privKey = null;
		java.security.interfaces. RSAPublicKey pubKey = null;
		
		// Set key size
		int keySize = ctx.getKeysize();
		// Without a configured size, the new keys match the old signing key: a 2048-bit modulus
		// gives "2048".
		if (keySize!=-1) {
			key_size = ""+keySize;
		}
		else {
			
			X509CertImpl cert = (X509CertImpl)ctx.getOldSignCertificate();
			RSAPublicKey key = (RSAPublicKey)cert.getPublicKey();
			key_size = "" + key.getModulus().bitLength();
		}
		
		// Set Header
		PKIHeader kurHeader = kur.getHeader();
		kurHeader.setVersion(ctx.getVersion());
		// Unlike the initialization request, the key update header names the sender from ctx.
		kurHeader.setSender(ctx.getSender());
		GeneralName gn = new GeneralName();
		gn.set(1, " ");
		kurHeader.setRecipient(gn);
		kurHeader.setSenderKID(ctx.getSenderKID());
		kurHeader.setRecipKID(ctx.getRecipientKID());
		kurHeader.setTransacID(ctx.genTransactionID());
		kurHeader.setSenderNonce(ctx.genSenderNonce());

		// Set Content
		CertReqMessages reqs = new CertReqMessages();
		KeyPairGenerator kpg = null;
		try {
			kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(Integer.parseInt(key_size));
		}
		catch (Exception e) {
			throw new CMPException(1,
					"fail to initialize keypair generator[" + e.toString() + "]");
		}
		
		// CertReqMsg for sign
		CertReqMsg signCertReq = new CertReqMsg();
		signCertReq.setCertReqId(0);
		ctx.setSignCertReqID(0);
		
		// CertTemplate
		CertTemplate signCertTmpl = new CertTemplate();

		try {
			KeyPair kp = kpg.generateKeyPair();
			// Keys are kept as generic PrivateKey and PublicKey here, with no cast to the RSA
			// interfaces as in the other branches.
			PrivateKey privKey1 = kp.getPrivate();
			PublicKey pubKey1 = kp.getPublic();
			ctx.setSignPubKey(pubKey1);
			ctx.setSignPrivKey(privKey1);

			signCertTmpl.setPublicKey(pubKey1);
		} catch (Exception e) {
			throw new CMPException(1,
					"keypair generate failed[" + e.toString() + "]");
		}

		// SubjectDN is taken from the old signing certificate
		signCertTmpl
				.setSubjectDN(((X509Certificate) ctx.getOldSignCertificate())
						.getSubjectDN().toString());

		// The template now holds both the new public key and the subject name copied from the old
		// signing certificate.
		signCertReq.setCertTemplate(signCertTmpl);

		// Reg Info
		try {
			// Registration info and the key attribute are built exactly as in formatIR, again
			// replacing the signing private key in ctx.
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

			// attach the random of the hash content to the private key
			byte[] rawKey = ctx.getSignPrivKey().getEncoded();
			PrivateKeyInfo pkinfo = new PrivateKeyInfo(rawKey);

			Attribute attr = new Attribute("1.2.410.200004.10.1.1.3");
			DEREncoder enc = new DEREncoder();
			enc.encodeBitString(new ASN1BitString(0, hContent.getRandom()));
			attr.add(enc.toByteArray());
			pkinfo.addAttribute(attr);
			
			RSAPrivateCrtKeyImpl rawPrivKey = new RSAPrivateCrtKeyImpl(pkinfo.getEncoded());
			ctx.setSignPrivKey(rawPrivKey);

		} catch (Exception e) {
			e.printStackTrace();
			throw new CMPException(1,
					"fail to generate EVID[" + e.toString() + "]");
		}
		
		//old certid control
		try {
			// The old certificate is identified by its issuer name and serial number, added as the
			// old certid control.
			Name n = new Name(((X509Certificate)ctx.getOldSignCertificate()).getIssuerDN().getName());
			CertId id = new CertId();
			id.setSerialNumber(((X509Certificate)ctx.getOldSignCertificate()).getSerialNumber());
			id.setIssuer(n);
			signCertReq.addControl(new ASN1OID("1.3.6.1.5.5.7.5.1.5"),id);
		}catch(Exception e){
			e.printStackTrace();
			throw new CMPException(1,"fail to add oldCertID control[" + e.toString() + "]");
		}
		
		// PoP
		// Here, pop.subsequentMessage is not requested.
		try {
			ProofOfPossession pop = signCertReq.getProofOfPossession();
			// Unlike formatIR, the PKMACValue here is built from the fixed bytes "dummy" rather
			// than the auth code.
			PKMACValue pmv = new PKMACValue("dummy".getBytes(), ctx.getSignPubKey());
			pop.setSignature(pmv, ctx.getSignPubKey());
			
			String signAlgorithm = ctx.getSignAlgorithm();

			if(!signAlgorithm.equals("")){
				AlgorithmID aid = null;
				if(signAlgorithm.equals("SHA1withRSA")){
					aid = AlgorithmID.SHA1WithRSA;
				}
				else if(signAlgorithm.equals("SHA256withRSA")){
					aid = AlgorithmID.SHA256WithRSA;
				}
				else if(signAlgorithm.equals("SHA384withRSA")){
					aid = AlgorithmID.SHA384WithRSA;
				}
				else if(signAlgorithm.equals("SHA512withRSA")){
					aid = AlgorithmID.SHA512WithRSA;
				}
				else {
					throw new Exception("Invalid algorithm: " + signAlgorithm);
				}
				pop.signSignature(ctx.getSignPrivKey(), aid, "Lordara");
			}
			else {
				AlgorithmID aid = null;
				X509CertImpl cert = (X509CertImpl)ctx.getOldSignCertificate();
				
				// With no algorithm in ctx, the old certificate's own signature algorithm decides,
				// and only SHA1withRSA or SHA256withRSA are accepted.
				signAlgorithm = cert.getSigAlgName();
				if(signAlgorithm.equals("SHA1withRSA")){
					aid = AlgorithmID.SHA1WithRSA;
				}	else if (signAlgorithm.equals("SHA256withRSA")) {
					aid = AlgorithmID.SHA256WithRSA;
				}	else {
					throw new Exception("Invalid signAlgorithm: " + signAlgorithm);
				}

				pop.signSignature(ctx.getSignPrivKey(), aid, "Lordara");			
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new CMPException(1,
					"fail to generate POP[" + e.toString() + "]");
		}
		
		reqs.add(signCertReq);

		// 
		// Key Exchange CertReqMsg
		//
		if (ctx.getRequestCertNum() == 2) {
			// As in formatIR, the encryption request uses ID 1 and the same key generator.
			CertReqMsg encCertReq = new CertReqMsg();
			encCertReq.setCertReqId(1);
			ctx.setEncCertReqID(1);
			
			// CertTemplate
			CertTemplate encCertTmpl = new CertTemplate();

			try {
				KeyPair kp = kpg.generateKeyPair();
				privKey = (RSAPrivateKey) kp.getPrivate();
				pubKey = (RSAPublicKey) kp.getPublic();
				ctx.setEncPubKey(pubKey);
				ctx.setEncPrivKey(privKey);

				encCertTmpl.setPublicKey(pubKey);
			} catch (Exception e) {
				throw new CMPException(1,
						"keypair generate failed[" + e.toString() + "]");
			}
			
			// The encryption template copies the subject from the old encryption certificate, not
			// from the signing one.
			encCertTmpl.setSubjectDN(((X509Certificate)ctx.getOldEncCertificate()).getSubjectDN().toString());
			
			encCertReq.setCertTemplate(encCertTmpl);
			
			//old cert id
			try {
				// The old encryption certificate is referenced through the same old certid
				// control.
				CertId id = new CertId(((X509Certificate)ctx.getOldEncCertificate()).getSerialNumber(), (Name)((X509Certificate)ctx.getOldEncCertificate()).getIssuerDN());
				encCertReq.addControl(new ASN1OID("1.3.6.1.5.5.7.5.1.5"), id);
			} catch(Exception e) {
				e.printStackTrace();
				throw new CMPException(1, "failt to add old certid[" + e.toString() + "]");
			}

			// PoP
			try {
				ProofOfPossession pop = encCertReq.getProofOfPossession();
				pop.setPOPSubSeqMsg(ProofOfPossession.KEY_ENCIPHERMENT, ProofOfPossession.SUBSEQMSG_ENC_CERT);
			}
			catch (Exception e) {
				e.printStackTrace();
				throw new CMPException(1, "failt to generate POP[" + e.toString() + "]");
			}

			reqs.add(encCertReq);
		}

		try {
			kur.setContent(PKIBody.kur, reqs);
		} catch (Exception e) {
			throw new CMPException(1, "fail to generate PKIMessage[" + e.toString() + "]");
		}
		
		// set extra certificate
		kur.addExtraCertificate((X509Certificate)ctx.getOldSignCertificate());
		
		// protectionAlg
		String signAlg = (((X509Certificate)ctx.getOldSignCertificate()).getSigAlgName());
		// Protection reuses the old signing certificate's signature algorithm name, and
		// genPKIProtection signs with ctx's old signing private key unless this resolves to the
		// MAC OID.
		AlgorithmID id = new AlgorithmID(signAlg);
    	ctx.setProtectionAlgID(id);
		
		// Signing happens after the extra certificate is attached.
		genPKIProtection(ctx, kur);

		return kur;
	}
	
	private static PKIMessage formatGENM(CMPContext ctx)
			throws CMPException {
		PKIMessage genm = new PKIMessage();
		
		// Set Header
		PKIHeader genmHdr = genm.getHeader();
		genmHdr.setVersion(ctx.getVersion());
		genmHdr.setSender(ctx.getSender());
		GeneralName gn = new GeneralName();
		gn.set(1, " ");
		genmHdr.setRecipient(gn);
		genmHdr.setSenderKID(ctx.getSenderKID());

		genmHdr.setTransacID(ctx.genTransactionID());
		genmHdr.setSenderNonce(ctx.genSenderNonce());

		// Set Content
		GeneralMessage msg = new GeneralMessage();

		// Type 1 sends only the basic header; type 2 also sets recipient KID and message time and
		// attaches the old signing certificate. Other types throw before any body is set.
		int type = ctx.getGENMType();
		switch(type){
			case 1:
				break;
			case 2:
				genmHdr.setRecipKID(ctx.getRecipientKID());
				genmHdr.setMessageTime();
				genm.addExtraCertificate((X509Certificate)ctx.getOldSignCertificate());
				break;
			default:
				throw new CMPException(1, "not supported info type");
		}
		

		try {
			// The body is an empty GeneralMessage.
			genm.setContent(PKIBody.genm, msg);
		} catch (Exception e) {
			throw new CMPException(1, "fail to generate PKIMessage[" + e.toString() + "]");
		}
		
		// protectionAlg: password based MAC when an auth code is present, signature otherwise
		if (ctx.getAuthCode() != null) {
			// With an auth code the same MAC parameters as formatIR are used; otherwise
			// SHA1WithRSA leads genPKIProtection to sign with the old signing private key.
			PBMParameter macparam = new PBMParameter();		

		    macparam.setETRIParam();
		    AlgorithmID id = null;
			try {
				id = new AlgorithmID("1.2.840.113533.7.66.13", macparam.getEncoded());
			} catch (Exception e) {}
		    ctx.setProtectionAlgID(id);
		}
		else {
			AlgorithmID id = AlgorithmID.SHA1WithRSA;
			ctx.setProtectionAlgID(id);
		}
		
		// Protection is computed after the optional header fields and extra certificate are in
		// place.
		genPKIProtection(ctx, genm);

		return genm;
	}
	
	private static PKIMessage formatConf(CMPContext ctx) throws CMPException {
		PKIMessage conf = new PKIMessage();

		// Set Header
		PKIHeader confHeader = conf.getHeader();
		confHeader.setVersion(ctx.getVersion());
		// Recipient, nonces and transaction ID are read from ctx rather than generated, so this
		// must follow an earlier exchange on the same ctx.
		confHeader.setRecipient(ctx.getRecipient());
		confHeader.setSenderNonce(ctx.getSenderNonce());
		confHeader.setRecipNonce(ctx.getRecipientNonce());
		confHeader.setTransacID(ctx.getTransactionID());
		confHeader.setSenderKID(ctx.getSenderKID());
		confHeader.setRecipKID(ctx.getRecipientKID());

		try {
			// The confirmation body has no content, so null is passed.
			conf.setContent(PKIBody.conf, null);
		} catch (Exception e) { // this can't emerge
			System.err.println("this can't emerge!");
			throw new CMPException(1, "fail to generate PKIMessage[" + e.toString() + "]");
		}
		
		// No protection algorithm is set here; whatever an earlier builder stored in ctx is
		// reused, and a missing one fails inside genPKIProtection.
		genPKIProtection(ctx, conf);

		return conf;
	}

	/**
	 * Any failure while computing protection, including a null algorithm in ctx, is wrapped in a
	 * CMPException.
	 */
	private static void genPKIProtection(CMPContext ctx, PKIMessage msg) throws CMPException {
		try {
			// The decision depends only on the algorithm OID: the MAC OID uses the auth code, and
			// every other OID is treated as a signature with the old signing private key.
			if(ctx.getProtectionAlgID().getAlg().equals("1.2.840.113533.7.66.13"))
				msg.mac(ctx.getAuthCode(), ctx.getProtectionAlgID());		
			else
				msg.sign(ctx.getOldSignPrivKey(), ctx.getProtectionAlgID());
		} catch (Exception e) {
			e.printStackTrace();
			throw new CMPException(1, "fail to generate PKIProtection[" + e.toString() + "]");
		}
	}
}
