/*
 * Builds the client-side CMP request messages (initialization, key recovery, key update,
 * confirmation and general messages) from the values held in a CMPContext. format picks a builder
 * by body type, then writes the finished message to a dump file. The IR, KRR and KUR builders each
 * generate fresh RSA key pairs and fill a signing-certificate request. When the context asks for
 * two certificates, they also fill an encryption-certificate request. Generated keys and request
 * IDs are written back into the context. Each of these builders ends by storing a protection
 * algorithm in the context and calling genPKIProtection, which reads it back to decide between MAC
 * and signature.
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
import java.util.Date;
import java.util.Hashtable;

/**
 * All members are static and no fields are kept, so every piece of per-session state moves through
 * the CMPContext argument.
 */
public class PKIMessageFormatter_SignGate {

    /**
     * Returns the built message for the given PKIBody constant; any type other than ir, kur, krr,
     * conf or genm raises a plain Exception before anything is built or dumped.
     */
    public static PKIMessage format(CMPContext ctx, int body_type) throws Exception {
		
		PKIMessage ret = null;
		String fileName = null;

		// Each case pairs a builder with the name of the file that receives a dump of the
		// resulting message.
		switch(body_type) {
			case PKIBody.ir:
				ret = formatIR(ctx);
        fileName = "ir_signgate.dump";
        break;
			case PKIBody.kur:
				ret = formatKUR(ctx);
        fileName = "kur_signgate.dump";
        break;
			case PKIBody.krr:
				ret = formatKRR(ctx);
        fileName = "krr_signgate.dump";
        break;
			case PKIBody.conf:
				ret = formatConf(ctx);
        fileName = "conf_signgate.dump";
        break;
			case PKIBody.genm:
				ret = formatGENM(ctx);
        fileName = "genm_signgate.dump";
        break;
			default:
				throw new Exception("Not Yet Implemented");
		}

    // A failed dump is only printed, so the caller still gets the message even when the file
    // cannot be written.
    try {
      PKIMessageDump.dumpFile(ret, fileName);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return ret;
    }

    /* PKIMessage Creating Procedure */		
    private static PKIMessage formatGENM(CMPContext ctx) throws CMPException {
		
      // The general message gets a header with both sender and recipient plus a fresh sender
      // nonce, and its body holds one OID entry. Only info types 1 and 2 are accepted, and both
      // produce the same body.
      PKIMessage genm = new PKIMessage();
      
      PKIHeader genmHdr = genm.getHeader();
      genmHdr.setVersion(ctx.getVersion());
      genmHdr.setSender(ctx.getSender());
      genmHdr.setRecipient(ctx.getRecipient());
      genmHdr.setSenderKID(ctx.getSenderKID());
      genmHdr.setSenderNonce(ctx.genSenderNonce());
      genmHdr.setMessageTime(new Date());


      GeneralMessage msg = new GeneralMessage();

      try {
        // The OID is added before the info type is checked, so a failure to build it is reported
        // as a CMPException even when the type would later be rejected.
        msg.add(new ASN1OID("1.3.6.1.5.5.7.4.1"));
      } catch(Exception e) {
        throw new CMPException();
      }

      int type = ctx.getGENMType();

      // Any other value from getGENMType, for example 0 or 3, ends in a CMPException carrying "not
      // supported info type".
      switch(type) {
        case 1:
        case 2:
          try {
            genm.setContent(PKIBody.genm, msg);
          } catch(Exception e) {
            throw new CMPException(1,
                "fail to generate PKIMessage["+e.toString()+"]");
          }
          break;
        default:
          throw new CMPException(1,
              "not supported info type");
      }
      return genm;	
    }

    /* PKIMessage Creating Procedure */		
    private static PKIMessage formatIR(CMPContext ctx) throws CMPException {
		
      // Builds an initialization request with one or two certificate requests and protects it with
      // the MAC algorithm set up near the end. The header sets the recipient, the key IDs and a
      // new sender nonce, but sets no sender.
      PKIMessage ir = new PKIMessage();
      PKIHeader hdr = ir.getHeader();
      hdr.setVersion(ctx.getVersion());
      hdr.setRecipient(ctx.getRecipient());
      hdr.setMessageTime();
      hdr.setSenderKID(ctx.getSenderKID());
      hdr.setRecipKID(ctx.getRecipientKID());
      hdr.setSenderNonce(ctx.genSenderNonce());
			
      // key size 
      String key_size = "";
      // A key size of -1 in the context means "not given", and the size is then read from the
      // free-text table under "key_size". For example, getKeysize() returning 2048 yields the
      // string "2048".
      int keySize = ctx.getKeysize();
      if(keySize != -1) {
        key_size = keySize + "";
      } else {
        Hashtable freeText = ctx.getFreeText();
        // If the table has no "key_size" entry this is null, and Integer.parseInt(null) then
        // throws NumberFormatException, which the catch below turns into a CMPException.
        key_size = (String)freeText.get("key_size");
      }	

      /* CertReqMessages Creating Procedure */
      CertReqMessages reqs = new CertReqMessages();			
      KeyPairGenerator kpg = null;
      try {
        // One generator, initialized once, serves both the signing and the encryption key pair, so
        // both get the same modulus size.
        kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(Integer.parseInt(key_size));
      } catch(Exception e) {
        throw new CMPException(1, 
            "fail to initialize keypair generator["+e.toString()+"]");
      }

      /* 1th CertReqMsg Creating Procedure */
      CertReqMsg signCertReq = new CertReqMsg();
      // The signing request always uses ID 0 and the encryption request ID 1, and each ID is also
      // stored in the context.
      signCertReq.setCertReqId(0);
      ctx.setSignCertReqID(0);

      // CertTemplate
      CertTemplate signCertTmpl = new CertTemplate();
      try {
        // The new keys go into the context before the EVID step, because that step reads the
        // signing private key back out of the context.
        KeyPair kp = kpg.generateKeyPair();
        RSAPrivateKey privKey = (RSAPrivateKey)kp.getPrivate();
        RSAPublicKey pubKey =(RSAPublicKey)kp.getPublic();
        ctx.setSignPubKey(pubKey);
        ctx.setSignPrivKey(privKey);
        signCertTmpl.setPublicKey(pubKey);
      } catch(Exception e) {
        throw new CMPException(1, 
            "keypair generate failed["+e.toString()+"]");
      }
      signCertReq.setCertTemplate(signCertTmpl);
      // end of CertReqMsg Creating
			
      // RegInfo (EVID)
      try {
        // HashContent is built from the context's getIdn value and supplies the random value
        // reused below. The EVID is tied to the issuer's encryption certificate through its
        // issuer, serial number and public key, then added to the signing request as registration
        // info.
        HashContent hContent = new HashContent(ctx.getIdn());				
        X509CertImpl cert = (X509CertImpl)ctx.getIssuerEncCert();							
        IssuerAndSerialNumber issuerAndSerial = new IssuerAndSerialNumber();
        issuerAndSerial.set(cert);
        EVID evid = new EVID();
        evid.set(0, AlgorithmID.SHA256, AlgorithmID.rsaEncryption, 
            issuerAndSerial, hContent, cert.getPublicKey());
        signCertReq.addRegInfo(EVID.OID, evid.getEncoded());
					
        // The plain private key is re-encoded as a PrivateKeyInfo carrying an extra attribute. The
        // attribute holds the HashContent random value as a DER bit string with zero unused bits.
        byte[] rawKey = ctx.getSignPrivKey().getEncoded();
        PrivateKeyInfo pkinfo = new PrivateKeyInfo(rawKey);
        Attribute attr = new Attribute("1.2.410.200004.10.1.1.3");
        DEREncoder enc = new DEREncoder();
        enc.encodeBitString(new ASN1BitString(0, hContent.getRandom()));
        attr.add(enc.toByteArray());
        pkinfo.addAttribute(attr);

        // This replaces the signing private key in the context with the rebuilt one, so the
        // proof-of-possession signature below is made with the key that carries the attribute.
        RSAPrivateCrtKeyImpl privKey = new RSAPrivateCrtKeyImpl(
            pkinfo.getEncoded());
        ctx.setSignPrivKey(privKey);
      } catch(Exception e) {
        e.printStackTrace();
        throw new CMPException(1, 
            "fail to generate EVID["+e.toString()+"]");
      }		
		
      // ProofOfPossession
      try {
        // The signature POP names the recipient and the new signing public key, then is signed
        // with SHA1WithRSA using the signing private key now held in the context.
        ProofOfPossession pop = signCertReq.getProofOfPossession();		
        pop.setSignature(ctx.getRecipient(), ctx.getSignPubKey());
        pop.signSignature(ctx.getSignPrivKey(), AlgorithmID.SHA1WithRSA, 
            "Lordara");
      } catch(Exception e) {
        e.printStackTrace();
        throw new CMPException(1, 
            "fail to generate POP["+e.toString()+"]");
      }
      /* end of 1th CertReqMsg Creating */			
			
      reqs.add(signCertReq);

      /* 2th CertReqMsg Creating Procedure */		
      if(ctx.getRequestCertNum() == 2) {
        // A second request is added only when getRequestCertNum() is exactly 2; for any other
        // count the message carries the signing request alone.
        CertReqMsg encCertReq = new CertReqMsg();
        encCertReq.setCertReqId(1);
        ctx.setEncCertReqID(1);

        // CertTemplate
        CertTemplate encCertTmpl = new CertTemplate();
        try {
          // The encryption key pair is stored in the context as generated. It gets no EVID or
          // rebuilt PrivateKeyInfo, unlike the signing key.
          KeyPair kp = kpg.generateKeyPair();
          RSAPrivateKey privKey = (RSAPrivateKey)kp.getPrivate();
          RSAPublicKey pubKey = (RSAPublicKey)kp.getPublic();				
          ctx.setEncPubKey(pubKey);
          ctx.setEncPrivKey(privKey);		
          encCertTmpl.setPublicKey(pubKey);

        } catch(Exception e) {
          throw new CMPException(1, 
              "keypair generate failed["+e.toString()+"]");
        }
        encCertReq.setCertTemplate(encCertTmpl);
        //end of CertReqMsg Creating
			
        // ProofOfPossession
        try {
          ProofOfPossession pop = encCertReq.getProofOfPossession();
          // The encryption request's POP is marked as key encipherment with the subsequent-message
          // method for the encryption certificate. A signature over the recipient and encryption
          // public key is then added as well.
          pop.setPOPSubSeqMsg(ProofOfPossession.KEY_ENCIPHERMENT, 
              ProofOfPossession.SUBSEQMSG_ENC_CERT);
          pop.setSignature(ctx.getRecipient(), ctx.getEncPubKey());
          pop.signSignature(ctx.getEncPrivKey(), AlgorithmID.SHA1WithRSA, 
              "Lordara");
        } catch(Exception e) {
          e.printStackTrace();
          throw new CMPException(1, 
              "fail to generate POP["+e.toString()+"]");
        }
        /* end of 2th CertReqMsg Creating */
			
        reqs.add(encCertReq);
      }
			
      // PKIMessage Context Setting
      try {
        // The requests are attached as the body before protection is computed, since the MAC or
        // signature covers the finished content.
        ir.setContent(PKIBody.ir, reqs);
      } catch(Exception e) {
        throw new CMPException(1, 
            "fail to generate PKIMessage["+e.toString()+"]");
      }
      //end of IR PKIMessage Creating

      // PKIProtection  Generation Procedure
      PBMParameter macparam = new PBMParameter();
      
      // The password-based MAC parameters come from the preset that PBMParameter offers through
      // setETRIParam.
      macparam.setETRIParam();
      
      AlgorithmID id = null;
      try {
        // If encoding the parameters fails, the exception is dropped and id stays null.
        // genPKIProtection then fails on it, and that failure surfaces as a CMPException.
        id = new AlgorithmID("1.2.840.113533.7.66.13", macparam.getEncoded());
      } catch(Exception e){}
      // genPKIProtection reads the algorithm back from the context, so it must be stored before
      // that call.
      ctx.setProtectionAlgID(id);

      // Because this OID matches the one genPKIProtection tests for, the IR is MAC-protected with
      // the context's authentication code.
      genPKIProtection(ctx, ir);

      return ir;
    }
		
    /**
     * Builds a key recovery request the same way as the IR, with the same key size rule, EVID,
     * rebuilt signing key, POPs and MAC protection. Its header also carries a transaction ID newly
     * generated from the context.
     */
    private static PKIMessage formatKRR(CMPContext ctx) throws CMPException {
      PKIMessage krr = new PKIMessage();
      PKIHeader hdr = krr.getHeader();
      hdr.setVersion(ctx.getVersion());
      hdr.setRecipient(ctx.getRecipient());
      hdr.setMessageTime();
      hdr.setSenderKID(ctx.getSenderKID());
      hdr.setRecipKID(ctx.getRecipientKID());
      // Unlike the IR and KUR builders, this one generates a transaction ID for the header.
      hdr.setTransacID(ctx.genTransactionID());
      hdr.setSenderNonce(ctx.genSenderNonce());
			
      // key size 
      String key_size = "";
      int keySize = ctx.getKeysize();
      // The same key size rule as the IR applies, including the NumberFormatException path when
      // "key_size" is missing from the free text.
      if(keySize != -1) {
        key_size = keySize + "";
      } else {
        Hashtable freeText = ctx.getFreeText();
        key_size = (String)freeText.get("key_size");
      }	

      /* CertReqMessages Creating Procedure */      
      CertReqMessages reqs = new CertReqMessages();			
      KeyPairGenerator kpg = null;
      try {
        kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(Integer.parseInt(key_size));
      } catch(Exception e) {
        throw new CMPException(1, 
            "fail to initialize keypair generator["+e.toString()+"]");
      }

      /* 1th CertReqMsg Creating Procedure */
      CertReqMsg signCertReq = new CertReqMsg();
      signCertReq.setCertReqId(0);
      ctx.setSignCertReqID(0);

      // CertTemplate
      CertTemplate signCertTmpl = new CertTemplate();
      try {
        KeyPair kp = kpg.generateKeyPair();
        RSAPrivateKey privKey = (RSAPrivateKey)kp.getPrivate();
        RSAPublicKey pubKey =(RSAPublicKey)kp.getPublic();
        ctx.setSignPubKey(pubKey);
        ctx.setSignPrivKey(privKey);
        signCertTmpl.setPublicKey(pubKey);
      } catch(Exception e) {
        throw new CMPException(1, 
            "keypair generate failed["+e.toString()+"]");
      }
      signCertReq.setCertTemplate(signCertTmpl);
      // end of CertReqMsg Creating
			
      // RegInfo (EVID)
      try {
        HashContent hContent = new HashContent(ctx.getIdn());				
        X509CertImpl cert = (X509CertImpl)ctx.getIssuerEncCert();
        IssuerAndSerialNumber issuerAndSerial = new IssuerAndSerialNumber();
        issuerAndSerial.set(cert);
        EVID evid = new EVID();
        evid.set(0, AlgorithmID.SHA256, AlgorithmID.rsaEncryption, 
            issuerAndSerial, hContent, cert.getPublicKey());
        signCertReq.addRegInfo(EVID.OID, evid.getEncoded());
					
        byte[] rawKey = ctx.getSignPrivKey().getEncoded();
        PrivateKeyInfo pkinfo = new PrivateKeyInfo(rawKey);
        Attribute attr = new Attribute("1.2.410.200004.10.1.1.3");
        DEREncoder enc = new DEREncoder();
        enc.encodeBitString(new ASN1BitString(0, hContent.getRandom()));
        attr.add(enc.toByteArray());
        pkinfo.addAttribute(attr);

        RSAPrivateCrtKeyImpl privKey = new RSAPrivateCrtKeyImpl(
            pkinfo.getEncoded());
        // As in the IR, the rebuilt key replaces the signing private key before the POP is signed.
        ctx.setSignPrivKey(privKey);
      } catch(Exception e) {
          e.printStackTrace();
          throw new CMPException(1, 
              "fail to generate EVID["+e.toString()+"]");
      }
      
      // ProofOfPossession
      try {
        ProofOfPossession pop = signCertReq.getProofOfPossession();		
        pop.setSignature(ctx.getRecipient(), ctx.getSignPubKey());
        pop.signSignature(ctx.getSignPrivKey(), AlgorithmID.SHA1WithRSA, 
            "Lordara");
      } catch(Exception e) {
        e.printStackTrace();
        throw new CMPException(1, 
            "fail to generate POP["+e.toString()+"]");
      }
      /* end of 1th CertReqMsg Creating */			
			
      reqs.add(signCertReq);

      /* 2th CertReqMsg Creating Procedure */		
      if(ctx.getRequestCertNum() == 2) {
        CertReqMsg encCertReq = new CertReqMsg();
	encCertReq.setCertReqId(1);
        ctx.setEncCertReqID(1);

        // CertTemplate
        CertTemplate encCertTmpl = new CertTemplate();
        try {
          KeyPair kp = kpg.generateKeyPair();
          RSAPrivateKey privKey = (RSAPrivateKey)kp.getPrivate();
          RSAPublicKey pubKey = (RSAPublicKey)kp.getPublic();				
          ctx.setEncPubKey(pubKey);
          ctx.setEncPrivKey(privKey);		
          encCertTmpl.setPublicKey(pubKey);
          
        } catch(Exception e) {
          throw new CMPException(1, 
              "keypair generate failed["+e.toString()+"]");
        }
        encCertReq.setCertTemplate(encCertTmpl);
        //end of CertReqMsg Creating
			
        // ProofOfPossession
        try {
          ProofOfPossession pop = encCertReq.getProofOfPossession();
          pop.setPOPSubSeqMsg(ProofOfPossession.KEY_ENCIPHERMENT, 
              ProofOfPossession.SUBSEQMSG_ENC_CERT);
          pop.setSignature(ctx.getRecipient(), ctx.getEncPubKey());
          pop.signSignature(ctx.getEncPrivKey(), AlgorithmID.SHA1WithRSA, 
              "Lordara");
        } catch(Exception e) {
          e.printStackTrace();
          throw new CMPException(1, 
              "fail to generate POP["+e.toString()+"]");
        }
        /* end of 2th CertReqMsg Creating */
			
        reqs.add(encCertReq);
      }
			
      // PKIMessage Context Setting
      try {
        // The body is tagged krr but holds the same CertReqMessages structure built for the IR.
        krr.setContent(PKIBody.krr, reqs);
      } catch(Exception e) {
        throw new CMPException(1, 
            "fail to generate PKIMessage["+e.toString()+"]");
      }
      //end of KRR PKIMessage Creating

      // PKIProtection  Generation Procedure
      PBMParameter macparam = new PBMParameter();
      
      macparam.setETRIParam();
      
      AlgorithmID id = null;
      try {
        id = new AlgorithmID("1.2.840.113533.7.66.13", macparam.getEncoded());
      } catch(Exception e){}
      ctx.setProtectionAlgID(id);

      // The krr message gets the same MAC protection as the IR, keyed with the context's
      // authentication code.
      genPKIProtection(ctx, krr);

      return krr;
    }
		
    /**
     * Builds a key update request that refers to the old certificates through certificate ID
     * controls. It is signed with the old signing private key instead of being MAC-protected. The
     * sender and recipient in the context are overwritten before the header is filled.
     */
    private static PKIMessage formatKUR(CMPContext ctx) throws CMPException {
			
      PKIMessage kur = new PKIMessage();
      
      // PKIHeader
      GeneralName sender = new GeneralName();
      // Both names are set with choice 1 and a single space as the value. These objects replace
      // the context's sender and recipient, so the POPs below use them too.
      sender.set(1," ");
      ctx.setSender(sender);
      
      GeneralName recipient = new GeneralName();
      recipient.set(1," ");
      ctx.setRecipient(recipient);
      
      PKIHeader kurHeader = kur.getHeader();
      kurHeader.setVersion(ctx.getVersion());
      kurHeader.setRecipient(recipient);
      kurHeader.setMessageTime(new Date());
      kurHeader.setSenderKID(ctx.getSenderKID());
      kurHeader.setRecipKID(ctx.getRecipientKID());
      kurHeader.setSenderNonce(ctx.genSenderNonce());
			
      // key size 
      String key_size = "";
      // When no key size is given, the size is copied from the modulus of the old signing
      // certificate's RSA key. A 2048-bit modulus, for instance, gives "2048". A non-RSA old key
      // would fail the cast outside any try block.
      int keySize = ctx.getKeysize();
      if(keySize != -1) {
        key_size = keySize + "";
      } else {
        X509CertImpl cert = (X509CertImpl) ctx.getOldSignCertificate();
        RSAPublicKey pubKey = (RSAPublicKey) cert.getPublicKey();
        key_size = pubKey.getModulus().bitLength() + "";
      }	

      /* CertReqMessages Creating Procedure */      
      CertReqMessages reqs = new CertReqMessages();			
      KeyPairGenerator kpg = null;
      try {
        kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(Integer.parseInt(key_size));
      } catch(Exception e) {
          throw new CMPException(1, 
              "fail to initialize keypair generator["+e.toString()+"]");
      }

      /* 1th CertReqMsg Creating Procedure */
      CertReqMsg signCertReq = new CertReqMsg();
      signCertReq.setCertReqId(0);
      ctx.setSignCertReqID(0);

      // CertTemplate
      CertTemplate signCertTmpl = new CertTemplate();
      // Only this branch keeps the keys as plain PrivateKey and PublicKey. The later
      // PrivateKeyInfo step needs only getEncoded().
      try {
          KeyPair kp = kpg.generateKeyPair();
          PrivateKey privKey = kp.getPrivate();
          PublicKey pubKey =kp.getPublic();
          ctx.setSignPubKey(pubKey);
          ctx.setSignPrivKey(privKey);
          signCertTmpl.setPublicKey(pubKey);
      } catch(Exception e) {
	  throw new CMPException(1, 
				 "keypair generate failed["+e.toString()+"]");
      }
      signCertReq.setCertTemplate(signCertTmpl);
      // end of CertReqMsg Creating
			
      // RegInfo (EVID)
      try {
	  HashContent hContent = new HashContent(ctx.getIdn());				
	  X509CertImpl cert = (X509CertImpl)ctx.getIssuerEncCert();
	  IssuerAndSerialNumber issuerAndSerial = new IssuerAndSerialNumber();
	  issuerAndSerial.set(cert);
	  EVID evid = new EVID();
	  evid.set(0, AlgorithmID.SHA256, AlgorithmID.rsaEncryption, 
		   issuerAndSerial, hContent, cert.getPublicKey());
	  signCertReq.addRegInfo(EVID.OID, evid.getEncoded());
					
	  byte[] rawKey = ctx.getSignPrivKey().getEncoded();
	  PrivateKeyInfo pkinfo = new PrivateKeyInfo(rawKey);
	  Attribute attr = new Attribute("1.2.410.200004.10.1.1.3");
	  DEREncoder enc = new DEREncoder();
	  enc.encodeBitString(new ASN1BitString(0, hContent.getRandom()));
	  attr.add(enc.toByteArray());
	  pkinfo.addAttribute(attr);

	  RSAPrivateCrtKeyImpl privKey = new RSAPrivateCrtKeyImpl(
								  pkinfo.getEncoded());
	  ctx.setSignPrivKey(privKey);
      } catch(Exception e) {
	  e.printStackTrace();
	  throw new CMPException(1, 
				 "fail to generate EVID["+e.toString()+"]");
      }

      //control certid
      try {
          // The old signing certificate's serial number and issuer DN, rebuilt as a Name from its
          // string form, identify the certificate being updated.
          X509Certificate oldCert 
              = (X509Certificate)ctx.getOldSignCertificate();
          Name name 
              = new Name(oldCert.getIssuerDN().getName());
          CertId certid = new CertId();
	  certid.setSerialNumber(oldCert.getSerialNumber());
          certid.setIssuer(name);
          // The certificate ID goes in as a control under the OID that the error message below
          // calls the oldCertID control.
          signCertReq.addControl(new ASN1OID("1.3.6.1.5.5.7.5.1.5"), certid);
      } catch(Exception e) {
          e.printStackTrace();
          throw new CMPException(1,
              "fail to add oldCertID control["+e.toString()+"]");
      }
      
      // ProofOfPossession
      try {
	  ProofOfPossession pop = signCertReq.getProofOfPossession();		
	  // Unlike the IR and KRR, the POP names the sender, which is the single-space name set at the
	  // top of this method.
	  pop.setSignature(ctx.getSender(), ctx.getSignPubKey());
	  pop.signSignature(ctx.getSignPrivKey(), AlgorithmID.SHA1WithRSA, 
			    "Lordara");
      } catch(Exception e) {
	  e.printStackTrace();
	  throw new CMPException(1, 
				 "fail to generate POP["+e.toString()+"]");
      }
      /* end of 1th CertReqMsg Creating */			
			
      reqs.add(signCertReq);

      /* 2th CertReqMsg Creating Procedure */		
      if(ctx.getRequestCertNum() == 2) {
	  CertReqMsg encCertReq = new CertReqMsg();
	  encCertReq.setCertReqId(1);
	  ctx.setEncCertReqID(1);

          // CertTemplate
	  CertTemplate encCertTmpl = new CertTemplate();
	  try {
	      KeyPair kp = kpg.generateKeyPair();
	      RSAPrivateKey privKey = (RSAPrivateKey)kp.getPrivate();
	      RSAPublicKey pubKey = (RSAPublicKey)kp.getPublic();				
	      ctx.setEncPubKey(pubKey);
	      ctx.setEncPrivKey(privKey);		
	      encCertTmpl.setPublicKey(pubKey);
	  } catch(Exception e) {
	      throw new CMPException(1, 
				     "keypair generate failed["+e.toString()+"]");
	  }
	  encCertReq.setCertTemplate(encCertTmpl);
	  //end of CertReqMsg Creating

          //control certid
          try {
              // For the encryption request, the issuer DN object is cast directly to Name rather
              // than rebuilt from its string. A failure in either step becomes a CMPException.
              CertId certid 
                  = new CertId(((X509Certificate)ctx.getOldEncCertificate()).getSerialNumber(),
                               (Name) 
                               ((X509Certificate)ctx.getOldEncCertificate()).getIssuerDN());
	      encCertReq.addControl(new ASN1OID("1.3.6.1.5.5.7.5.1.5"),
				    certid);
          } catch(Exception e) {
              e.printStackTrace();
              throw new CMPException(1,
                                     "failt to add old certid["+e.toString()+"]");
          }
	
          // ProofOfPossession
	  try {
	      ProofOfPossession pop = encCertReq.getProofOfPossession();
	      pop.setPOPSubSeqMsg(ProofOfPossession.KEY_ENCIPHERMENT, 
				  ProofOfPossession.SUBSEQMSG_ENC_CERT);
	      pop.setSignature(ctx.getSender(), ctx.getEncPubKey());
	      pop.signSignature(ctx.getEncPrivKey(), AlgorithmID.SHA1WithRSA, 
				"Lordara");
	  } catch(Exception e) {
	      e.printStackTrace();
	      throw new CMPException(1, 
				     "fail to generate POP["+e.toString()+"]");
	  }
	  
          /* end of 2th CertReqMsg Creating */
			
	  reqs.add(encCertReq);
      }
			
      // PKIMessage Context Setting
      try {
	  kur.setContent(PKIBody.kur, reqs);
      } catch(Exception e) {
	  throw new CMPException(1, 
				 "fail to generate PKIMessage["+e.toString()+"]");
      }
      //end of KUR PKIMessage Creating

      // PKIProtection  Generation Procedure
      AlgorithmID id = AlgorithmID.SHA1WithRSA; 
      // With SHA1WithRSA stored instead of the MAC OID, genPKIProtection takes its signing branch.
      ctx.setProtectionAlgID(id);
      // The KUR is signed with the old signing private key from the context, not with the keys
      // generated here.
      genPKIProtection(ctx, kur);

      return kur;
  }     

  /**
   * Builds a confirmation message with an empty body. It reuses the stored sender nonce and echoes
   * the recipient nonce, and calls no protection step.
   */
  private static PKIMessage formatConf(CMPContext ctx) throws CMPException { 
			
      PKIMessage conf = new PKIMessage();
      PKIHeader confHeader = conf.getHeader();
      confHeader.setVersion(ctx.getVersion());
      confHeader.setRecipient(ctx.getRecipient());
      // These nonces are read as stored rather than generated, so the context must already hold
      // them from the earlier exchange.
      confHeader.setSenderNonce(ctx.getSenderNonce());
      confHeader.setRecipNonce(ctx.getRecipientNonce());
      confHeader.setSenderKID(ctx.getSenderKID());
      confHeader.setRecipKID(ctx.getRecipientKID());
      confHeader.setMessageTime(new Date());
			
      try {
          // A null body is passed for conf. Any failure is both printed to stderr and raised as a
          // CMPException.
          conf.setContent(PKIBody.conf, null);
      } catch(Exception e) {
          System.err.println("this can't emerge!");
          throw new CMPException(1, 
                                 "fail to generate PKIMessage["+e.toString()+"]");
      }
			
      return conf;
  }

  /* Creating PKIProtection Item */
  private static void genPKIProtection(CMPContext ctx, PKIMessage msg) 
      throws CMPException {	
		
    // Any exception here, including a null protection algorithm, is printed and rethrown as a
    // CMPException.
    try {
      // Only an algorithm whose OID string equals this one gets a MAC with the context's
      // authentication code. Every other algorithm signs the message with the old signing private
      // key.
      if(ctx.getProtectionAlgID().getAlg().equals(	
          "1.2.840.113533.7.66.13")) {
        msg.mac(ctx.getAuthCode(), ctx.getProtectionAlgID());		
      } else {
        msg.sign(ctx.getOldSignPrivKey(), ctx.getProtectionAlgID());
      }		
    } catch(Exception e) {
      e.printStackTrace();
          throw new CMPException(1, 
              "fail to generate PKIProtection["+e.toString()+"]");
    }		
  }
}
