/*
 * Builds CMP request messages (initialization, key update, key recovery, confirmation and general
 * messages) from a shared CMPContext, writes each one to a dump file and returns it. format picks
 * one private builder by body type. The ir, krr and kur builders generate fresh RSA key pairs, put
 * an EVID registration entry and a proof-of-possession into each request, choose a protection
 * algorithm and then call genPKIProtection, which applies a password-based MAC or a signature. The
 * context is both input and output: builders write keys, request IDs, the protection algorithm
 * and, for kur, the sender and recipient back into it, and later steps read those values.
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
 * Holds only static methods and no fields, so all state moves through the CMPContext passed to
 * each call.
 */
public class PKIMessageFormatter_SignKorea {

    /**
     * Routes body_type to its builder and pairs it with a dump file name. An unsupported type
     * throws before anything is dumped, while builder failures propagate out of this method
     * unchanged.
     */
    public static PKIMessage format( CMPContext ctx, int body_type)
            throws Exception {
        PKIMessage ret = null;
        String fileName = null;

        switch (body_type) {
        case PKIBody.ir:
            ret = formatIR(ctx);
            fileName = "ir_signkorea.dump";
            break;
        case PKIBody.kur:
            ret = formatKUR(ctx);
            fileName = "kur_signkorea.dump";
            break;
        case PKIBody.krr:
            ret = formatKRR(ctx);
            fileName = "krr_signkorea.dump";
            break;
        case PKIBody.conf:
            ret = formatConf(ctx);
            fileName = "conf_signkorea.dump";
            break;
        case PKIBody.genm:
            ret = formatGENM(ctx);
            fileName = "genm_signkorea.dump";
            break;
        default:
            throw new Exception("Not Yet Implemented");
        }

        // Dumping is best effort: a failure is printed and swallowed, and the built message is
        // still returned.
        try {
             PKIMessageDump.dumpFile(ret, fileName);
         } catch(Exception e) {
             e.printStackTrace();
         }

        return ret;
    }

    /**
     * Fills the header from the context with a newly generated transaction ID and sender nonce,
     * then adjusts it by GENM type. It sets an empty GeneralMessage as the body and protects the
     * message with a MAC or a signature, depending on whether an auth code is present.
     */
    private static PKIMessage formatGENM(CMPContext ctx) throws CMPException {
        // create PKIMessage
        PKIMessage genm = new PKIMessage();

        // create header
        PKIHeader genmHdr = genm.getHeader();
        genmHdr.setVersion(ctx.getVersion());
        genmHdr.setSender(ctx.getSender());
        genmHdr.setRecipient(ctx.getRecipient());
        genmHdr.setSenderKID(ctx.getSenderKID());
        genmHdr.setTransacID(ctx.genTransactionID());
        genmHdr.setSenderNonce(ctx.genSenderNonce());
        genmHdr.setMessageTime(new Date());

        // create body
        GeneralMessage msg = new GeneralMessage();
        int type = ctx.getGENMType();

        // Type 1 keeps the header as built above. Type 2 changes it further. Any other value
        // throws, so the body is never set for it.
        switch (type) {
        case 1:
            break;
        case 2: {
            // For type 2 the recipient set earlier from the context is replaced by a fixed
            // GeneralName. The old signing certificate is added to the message's extra
            // certificates, so the context must hold it as an X509Certificate.
            genmHdr.setRecipKID(ctx.getRecipientKID());
            genmHdr.setMessageTime();
            GeneralName recipient = new GeneralName();
            recipient.set(1, "INI_RENEW");
            genmHdr.setRecipient(recipient);
            genm.addExtraCertificate((X509Certificate)ctx.getOldSignCertificate());
            break;
        }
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

        // A non-null auth code selects password-based MAC protection; otherwise SHA256WithRSA is
        // chosen, and genPKIProtection then signs with the context's old signing private key.
        if (ctx.getAuthCode() != null) {
            // MAC
            PBMParameter macparam = new PBMParameter();
            macparam.setETRIParam(); // (for identifying protection algorithm in CMP)

            AlgorithmID id = null;
                // The encoded PBM parameters become the parameters of this AlgorithmID.
                // genPKIProtection compares the algorithm string to this same OID literal, so the
                // two literals must stay identical. Any exception here is swallowed and leaves id
                // null.
                try {
                    id = new AlgorithmID(
                            "1.2.840.113533.7.66.13",
                            macparam.getEncoded());
                } catch (Exception e) {
                }
           ctx.setProtectionAlgID(id);
        } else {
            AlgorithmID id = AlgorithmID.SHA256WithRSA;
            ctx.setProtectionAlgID(id);
        }

        genPKIProtection(ctx, genm);

        return genm;
    }

    /**
     * Builds an initialization request: one signing certificate request, plus an encryption
     * request when two certificates are asked for. It always uses MAC protection. The header takes
     * the recipient, key IDs and a fresh sender nonce from the context.
     */
    private static PKIMessage formatIR(CMPContext ctx) throws CMPException {
        PKIMessage ir = new PKIMessage();
        PKIHeader hdr = ir.getHeader();
        hdr.setVersion(ctx.getVersion());
        hdr.setRecipient(ctx.getRecipient());
        hdr.setMessageTime();
        hdr.setSenderKID(ctx.getSenderKID());
        hdr.setRecipKID(ctx.getRecipientKID());
        hdr.setSenderNonce(ctx.genSenderNonce());

        String key_size = "";
        // A keysize of -1 means it is unset, and the free-text table must then map "key_size" to a
        // decimal string. For example, getKeysize() 2048 gives "2048"; with -1 and an entry of
        // "3072", 3072 is used. A missing entry makes parseInt throw, and the catch below turns
        // that into a CMPException.
        int keySize = ctx.getKeysize();

        if (keySize != -1) {
            key_size = keySize + "";
        } else {
            Hashtable freeText = ctx.getFreeText();
            key_size = (String)freeText.get("key_size");
        }

        CertReqMessages reqs = new CertReqMessages();

        KeyPairGenerator kpg = null;

        try {
            // The single generator serves both the signing and the encryption key pairs, so both
            // get the same modulus size.
            kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(Integer.parseInt(key_size));
        } catch (Exception e) {
            throw new CMPException(1,
                    "fail to initialize keypair generator[" + e.toString() + "]");
        }

        /*
         *  Generate signingCert's request
         */

        CertReqMsg signCertReq = new CertReqMsg();
        // The signing request always has ID 0 and the encryption request ID 1, and the same IDs
        // are recorded in the context.
        signCertReq.setCertReqId(0);
        ctx.setSignCertReqID(0);

        CertTemplate signCertTmpl = new CertTemplate();

        try {
            KeyPair kp = kpg.generateKeyPair();
            // The new key pair is stored in the context before the EVID step, because that step
            // reads the private key back from the context to re-encode it.
            RSAPrivateKey privKey = (RSAPrivateKey) kp.getPrivate();
            RSAPublicKey pubKey = (RSAPublicKey) kp.getPublic();

            ctx.setSignPubKey(pubKey);
            ctx.setSignPrivKey(privKey);
            signCertTmpl.setPublicKey(pubKey);
        } catch (Exception e) {
            throw new CMPException(1,
                "keypair generate failed[" + e.toString() + "]");
        }

        signCertReq.setCertTemplate(signCertTmpl);
       // skip to add control.

        /*
         * add RegInfo
         */
        try {
            // The same HashContent instance feeds both the EVID and the private-key attribute
            // below, so both read their random value from one object.
            HashContent hContent = new HashContent(ctx.getIdn());
            // The issuer encryption certificate must be an X509CertImpl. A wrong type throws
            // ClassCastException inside this try and is reported as an EVID failure. Its issuer
            // and serial number and its public key go into the EVID.
            X509CertImpl cert = (X509CertImpl) ctx.getIssuerEncCert();

            IssuerAndSerialNumber issuerAndSerial = new IssuerAndSerialNumber();
            issuerAndSerial.set(cert);

            EVID evid = new EVID();
            evid.set(0,
                    AlgorithmID.SHA256, AlgorithmID.rsaEncryption,
                    issuerAndSerial, hContent, cert.getPublicKey());
            // The encoded EVID is stored as a registration-info entry under EVID.OID on the
            // signing request only.
            signCertReq.addRegInfo(EVID.OID, evid.getEncoded());

            // The PKCS#8 encoding of the freshly generated signing key is parsed into a
            // PrivateKeyInfo so that an attribute can be added to it.
            byte[] rawKey = ctx.getSignPrivKey().getEncoded();

            PrivateKeyInfo pkinfo = new PrivateKeyInfo(rawKey);

            // attach the identity-verification random to the private key
            Attribute attr = new Attribute("1.2.410.200004.10.1.1.3");
            DEREncoder enc = new DEREncoder();
            // The random value is wrapped as a BIT STRING with zero unused bits, and its DER bytes
            // become the attribute's single value.
            enc.encodeBitString(new ASN1BitString(0, hContent.getRandom()));
            attr.add(enc.toByteArray());

            pkinfo.addAttribute(attr);

            // The re-encoded key, now carrying the attribute, replaces the context's signing
            // private key. Every later read of getSignPrivKey, including the POP signature just
            // below, uses this key, while the public key stays the one generated above.
            RSAPrivateCrtKeyImpl privKey =
                new RSAPrivateCrtKeyImpl(pkinfo.getEncoded());

            ctx.setSignPrivKey(privKey);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CMPException(1,
                "fail to generate EVID[" + e.toString() + "]");
        }

        try {
            // The POP signature covers the recipient name and the signing public key and is made
            // with SHA256WithRSA using the replaced private key.
            ProofOfPossession pop = signCertReq.getProofOfPossession();
            pop.setSignature(ctx.getRecipient(), ctx.getSignPubKey());
            pop.signSignature(ctx.getSignPrivKey(), AlgorithmID.SHA256WithRSA,
                    "Lordara");
        } catch (Exception e) {
            e.printStackTrace();
            throw new CMPException(1,
                "fail to generate POP[" + e.toString() + "]");
        }

        reqs.add(signCertReq);

        // Only a count of exactly 2 adds the encryption request; any other value sends the signing
        // request alone.
        if (ctx.getRequestCertNum() == 2) {
            /*
             *  Generate encryptingCert's request
             */
            CertReqMsg encCertReq = new CertReqMsg();
            // The encryption request gets no EVID, and its private key is stored in the context
            // exactly as generated.
            encCertReq.setCertReqId(1);
            ctx.setEncCertReqID(1);

            CertTemplate encCertTmpl = new CertTemplate();

            try {
                KeyPair kp = kpg.generateKeyPair();
                RSAPrivateKey privKey = (RSAPrivateKey) kp.getPrivate();
                RSAPublicKey pubKey = (RSAPublicKey) kp.getPublic();

                ctx.setEncPubKey(pubKey);
                ctx.setEncPrivKey(privKey);

                encCertTmpl.setPublicKey(pubKey);
            } catch (Exception e) {
                throw new CMPException(1,
                        "keypair generate failed[" + e.toString() + "]");
            }

            encCertReq.setCertTemplate(encCertTmpl);
            // skip to add control.
            try {
                ProofOfPossession pop = encCertReq.getProofOfPossession();
                // The encryption POP is marked as key encipherment by subsequent message for the
                // encryption certificate, and is then also signed with the encryption private key.
                pop.setPOPSubSeqMsg(ProofOfPossession.KEY_ENCIPHERMENT, ProofOfPossession.SUBSEQMSG_ENC_CERT);
                pop.setSignature(ctx.getRecipient(), ctx.getEncPubKey());
                pop.signSignature(ctx.getEncPrivKey(), AlgorithmID.SHA256WithRSA,
                        "Lordara");
            } catch (Exception e) {
                e.printStackTrace();
                throw new CMPException(1,
                        "fail to generate POP[" + e.toString() + "]");
            }

            reqs.add(encCertReq);
        }

        try {
            // The requests are added to the body only after every request is complete, so the body
            // holds one or two CertReqMsg entries.
            ir.setContent(PKIBody.ir, reqs);
        } catch (Exception e) {
            throw new CMPException(1,
                    "fail to generate PKIMessage[" + e.toString() + "]");
        }

        // MAC
        PBMParameter macparam = new PBMParameter();
        macparam.setETRIParam(); // (for identifying protection algorithm in CMP)

        AlgorithmID id = null;
            try {
                id = new AlgorithmID(
                        "1.2.840.113533.7.66.13",
                        macparam.getEncoded());
            } catch (Exception e) {
            }
        ctx.setProtectionAlgID(id);

        genPKIProtection(ctx, ir);

        return ir;
    }

    /**
     * Builds a key recovery request with the same steps as formatIR: keys, EVID, replaced signing
     * key, POP and MAC protection. It differs in adding a freshly generated transaction ID to the
     * header and in using the krr body type.
     */
    private static PKIMessage formatKRR(CMPContext ctx) throws CMPException {
        PKIMessage krr = new PKIMessage();
        PKIHeader hdr = krr.getHeader();
        hdr.setVersion(ctx.getVersion());
        hdr.setRecipient(ctx.getRecipient());
        hdr.setMessageTime();
        hdr.setSenderKID(ctx.getSenderKID());
        hdr.setRecipKID(ctx.getRecipientKID());
        hdr.setTransacID(ctx.genTransactionID());
        hdr.setSenderNonce(ctx.genSenderNonce());


        String key_size = "";
        int keySize = ctx.getKeysize();

        // Same rule as formatIR: an explicit keysize wins; otherwise the free-text entry
        // "key_size" must hold a parsable decimal string.
        if (keySize != -1) {
            key_size = keySize + "";
        } else {
            Hashtable freeText = ctx.getFreeText();
            key_size = (String)freeText.get("key_size");
        }

        CertReqMessages reqs = new CertReqMessages();

        KeyPairGenerator kpg = null;

        try {
            kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(Integer.parseInt(key_size));
        } catch (Exception e) {
            throw new CMPException(1, "fail to initialize keypair generator[" + e.toString() + "]");
        }

        /*
         *  Generate signingCert's request
         */

        CertReqMsg signCertReq = new CertReqMsg();
        signCertReq.setCertReqId(0);
        ctx.setSignCertReqID(0);

        CertTemplate signCertTmpl = new CertTemplate();

        try {
            KeyPair kp = kpg.generateKeyPair();
            RSAPrivateKey privKey = (RSAPrivateKey) kp.getPrivate();
            RSAPublicKey pubKey = (RSAPublicKey) kp.getPublic();

            ctx.setSignPubKey(pubKey);
            ctx.setSignPrivKey(privKey);
            signCertTmpl.setPublicKey(pubKey);
        } catch (Exception e) {
            throw new CMPException(1, "keypair generate failed[" + e.toString() + "]");
        }

        signCertReq.setCertTemplate(signCertTmpl);
       // skip to add control.

        /*
         * add RegInfo
         */
        try {
            // Same EVID and private-key attribute steps as formatIR, so the signing key in the
            // context is replaced here as well.
            HashContent hContent = new HashContent(ctx.getIdn());
            X509CertImpl cert = (X509CertImpl) ctx.getIssuerEncCert();

            IssuerAndSerialNumber issuerAndSerial = new IssuerAndSerialNumber();
            issuerAndSerial.set(cert);

            EVID evid = new EVID();
            evid.set(0,
                    AlgorithmID.SHA256, AlgorithmID.rsaEncryption,
                    issuerAndSerial, hContent, cert.getPublicKey());
            signCertReq.addRegInfo(EVID.OID, evid.getEncoded());

            byte[] rawKey = ctx.getSignPrivKey().getEncoded();

            PrivateKeyInfo pkinfo = new PrivateKeyInfo(rawKey);

            Attribute attr = new Attribute("1.2.410.200004.10.1.1.3");
            DEREncoder enc = new DEREncoder();
            enc.encodeBitString(new ASN1BitString(0, hContent.getRandom()));
            attr.add(enc.toByteArray());

            pkinfo.addAttribute(attr);

            RSAPrivateCrtKeyImpl privKey = new RSAPrivateCrtKeyImpl(pkinfo.getEncoded());

            ctx.setSignPrivKey(privKey);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CMPException(1, "fail to generate EVID[" + e.toString() + "]");
        }

        try {
            ProofOfPossession pop = signCertReq.getProofOfPossession();
            pop.setSignature(ctx.getRecipient(), ctx.getSignPubKey());
            pop.signSignature(ctx.getSignPrivKey(), AlgorithmID.SHA256WithRSA, "Lordara");
        } catch (Exception e) {
            e.printStackTrace();
            throw new CMPException(1, "fail to generate POP[" + e.toString() + "]");
        }

        reqs.add(signCertReq);

        // As in formatIR, the encryption request with ID 1 is added only when the requested count
        // is exactly 2.
        if (ctx.getRequestCertNum() == 2) {
            /*
             *  Generate encryptingCert's request
             */
            CertReqMsg encCertReq = new CertReqMsg();
            encCertReq.setCertReqId(1);
            ctx.setEncCertReqID(1);

            CertTemplate encCertTmpl = new CertTemplate();

            try {
                KeyPair kp = kpg.generateKeyPair();
                RSAPrivateKey privKey = (RSAPrivateKey) kp.getPrivate();
                RSAPublicKey pubKey = (RSAPublicKey) kp.getPublic();

                ctx.setEncPubKey(pubKey);
                ctx.setEncPrivKey(privKey);

                encCertTmpl.setPublicKey(pubKey);
            } catch (Exception e) {
                throw new CMPException(1, "keypair generate failed[" + e.toString() + "]");
            }

            encCertReq.setCertTemplate(encCertTmpl);
            // skip to add control.
            try {
                ProofOfPossession pop = encCertReq.getProofOfPossession();
                pop.setPOPSubSeqMsg(ProofOfPossession.KEY_ENCIPHERMENT, ProofOfPossession.SUBSEQMSG_ENC_CERT);
                pop.setSignature(ctx.getRecipient(), ctx.getEncPubKey());
                pop.signSignature(ctx.getEncPrivKey(), AlgorithmID.SHA256WithRSA, "Lordara");
            } catch (Exception e) {
                e.printStackTrace();
                throw new CMPException(1, "fail to generate POP[" + e.toString() + "]");
            }

            reqs.add(encCertReq);
        }

        try {
            krr.setContent(PKIBody.krr, reqs);
        } catch (Exception e) {
            throw new CMPException(1, "fail to generate PKIMessage[" + e.toString() + "]");
        }

        // MAC
        PBMParameter macparam = new PBMParameter();
        macparam.setETRIParam(); // (for identifying protection algorithm in CMP)

        AlgorithmID id = null;
            try {
                id = new AlgorithmID(
                        "1.2.840.113533.7.66.13",
                        macparam.getEncoded());
            } catch (Exception e) {
            }
        ctx.setProtectionAlgID(id);

        genPKIProtection(ctx, krr);

        return krr;
    }

    /**
     * Builds a key update request. It first overwrites the context's sender and recipient, takes a
     * default key size from the old signing certificate, adds oldCertID controls that point at the
     * certificates being replaced, and protects the message by signing with the old signing
     * private key.
     */
    private static PKIMessage formatKUR(CMPContext ctx) throws CMPException {
        PKIMessage kur = new PKIMessage();
        GeneralName sender = new GeneralName();
        // The sender set here goes into the context only. It is not put in the header, but the POP
        // signatures below read it back through ctx.getSender().
        sender.set(1, " ");
        ctx.setSender(sender);
        GeneralName recipient = new GeneralName();
        recipient.set(1, "INI_RENEW");
        ctx.setRecipient(recipient);

        PKIHeader kurHeader = kur.getHeader();
        kurHeader.setVersion(ctx.getVersion());

        kurHeader.setRecipient(recipient);
        kurHeader.setMessageTime(new Date());
        kurHeader.setSenderKID(ctx.getSenderKID());
        kurHeader.setRecipKID(ctx.getRecipientKID());
        kurHeader.setSenderNonce(ctx.genSenderNonce());

        String key_size = "";
        int keySize = ctx.getKeysize();

        // Without an explicit keysize, the new keys match the old signing certificate's modulus
        // length; for example, a 2048-bit modulus gives "2048". This lookup is outside any try, so
        // a certificate that is not an X509CertImpl or has a non-RSA key throws ClassCastException
        // straight out of format.
        if (keySize != -1) {
            key_size = keySize + "";
        } else {
            X509CertImpl cert = (X509CertImpl) ctx.getOldSignCertificate();
            RSAPublicKey pubKey = (RSAPublicKey) cert.getPublicKey();
            key_size = pubKey.getModulus().bitLength() + "";
        }

        CertReqMessages reqs = new CertReqMessages();

        KeyPairGenerator kpg = null;

        try {
            kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(Integer.parseInt(key_size));
        } catch (Exception e) {
            throw new CMPException(1,
                    "fail to initialize keypair generator[" + e.toString() + "]");
        }

        /*
         *  Generate signingCert's request
         */

        CertReqMsg signCertReq = new CertReqMsg();
        signCertReq.setCertReqId(0);
        ctx.setSignCertReqID(0);

        CertTemplate signCertTmpl = new CertTemplate();

        try {
            KeyPair kp = kpg.generateKeyPair();
            // The keys are held as the generic PrivateKey and PublicKey types here; the EVID step
            // below needs only getEncoded().
            PrivateKey privKey = kp.getPrivate();
            PublicKey pubKey = kp.getPublic();

            ctx.setSignPubKey(pubKey);
            ctx.setSignPrivKey(privKey);
            signCertTmpl.setPublicKey(pubKey);
        } catch (Exception e) {
            throw new CMPException(1,
                "keypair generate failed[" + e.toString() + "]");
        }

        // The signing request still carries ID 0, as in formatIR.
        signCertReq.setCertTemplate(signCertTmpl);

        /*
         * add RegInfo
         */
        try {
            // Same EVID construction and private-key replacement as in formatIR.
            HashContent hContent = new HashContent(ctx.getIdn());
            X509CertImpl cert = (X509CertImpl) ctx.getIssuerEncCert();

            IssuerAndSerialNumber issuerAndSerial = new IssuerAndSerialNumber();
            issuerAndSerial.set(cert);

            EVID evid = new EVID();
            evid.set(0,
                AlgorithmID.SHA256, AlgorithmID.rsaEncryption,
                    issuerAndSerial, hContent, cert.getPublicKey());
            signCertReq.addRegInfo(EVID.OID, evid.getEncoded());

            byte[] rawKey = ctx.getSignPrivKey().getEncoded();

            PrivateKeyInfo pkinfo = new PrivateKeyInfo(rawKey);

            Attribute attr = new Attribute("1.2.410.200004.10.1.1.3");
            DEREncoder enc = new DEREncoder();
            enc.encodeBitString(new ASN1BitString(0, hContent.getRandom()));
            attr.add(enc.toByteArray());

            pkinfo.addAttribute(attr);

            RSAPrivateCrtKeyImpl privKey =
                new RSAPrivateCrtKeyImpl(pkinfo.getEncoded());

            ctx.setSignPrivKey(privKey);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CMPException(1,
                "fail to generate EVID[" + e.toString() + "]");
        }

        // add control oldCertID
        try {
            // The old certificate's issuer DN string is parsed into a Name, and with its serial
            // number forms the CertId. That CertId is attached as the oldCertID control.
            X509Certificate oldCert = (X509Certificate) ctx.getOldSignCertificate();
            Name name = new Name(oldCert.getIssuerDN().getName());
            CertId certid = new CertId();
            certid.setSerialNumber(oldCert.getSerialNumber());
            certid.setIssuer(name);
            signCertReq.addControl(new ASN1OID("1.3.6.1.5.5.7.5.1.5"), certid);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CMPException(1,
                "fail to add oldCertID control["+e.toString()+"]");
        }

        try {
            ProofOfPossession pop = signCertReq.getProofOfPossession();
            // In this builder the POP names the sender set above, whereas formatIR and formatKRR
            // name the recipient.
            pop.setSignature(ctx.getSender(), ctx.getSignPubKey());
            pop.signSignature(ctx.getSignPrivKey(), AlgorithmID.SHA256WithRSA,
                    "Lordara");
        } catch (Exception e) {
            e.printStackTrace();
            throw new CMPException(1,
                "fail to generate POP[" + e.toString() + "]");
        }

        reqs.add(signCertReq);

        // As in formatIR, the encryption request with ID 1 is added only when the requested count
        // is exactly 2.
        if (ctx.getRequestCertNum() == 2) {
            /*
             *  Generate encryptingCert's request
             */
            CertReqMsg encCertReq = new CertReqMsg();
            encCertReq.setCertReqId(1);
            ctx.setEncCertReqID(1);

            CertTemplate encCertTmpl = new CertTemplate();

            try {
                KeyPair kp = kpg.generateKeyPair();
                RSAPrivateKey privKey = (RSAPrivateKey) kp.getPrivate();
                RSAPublicKey pubKey = (RSAPublicKey) kp.getPublic();

                ctx.setEncPubKey(pubKey);
                ctx.setEncPrivKey(privKey);

                encCertTmpl.setPublicKey(pubKey);
            } catch (Exception e) {
                throw new CMPException(1,
                    "keypair generate failed[" + e.toString() + "]");
            }

            encCertReq.setCertTemplate(encCertTmpl);

            // add control oldCertID
            try {
                // The old encryption certificate must be present when two certificates are
                // requested. The Principal from getIssuerDN is cast straight to Name, and a failed
                // cast is wrapped as a CMPException.
                CertId certid =
                    new CertId(((X509Certificate)ctx.getOldEncCertificate()).
                            getSerialNumber(),
                        (Name)
                        (((X509Certificate)ctx.getOldEncCertificate()).
                         getIssuerDN()));
                encCertReq.addControl(new ASN1OID("1.3.6.1.5.5.7.5.1.5"), certid);
            } catch (Exception e) {
                e.printStackTrace();
                throw new CMPException(1,
                    "failt to add old certid[" + e.toString() + "]");
            }

            try {
                ProofOfPossession pop = encCertReq.getProofOfPossession();
                pop.setPOPSubSeqMsg(ProofOfPossession.KEY_ENCIPHERMENT, ProofOfPossession.SUBSEQMSG_ENC_CERT);
                pop.setSignature(ctx.getSender(), ctx.getEncPubKey());
                pop.signSignature(ctx.getEncPrivKey(), AlgorithmID.SHA256WithRSA,
                        "Lordara");
            } catch (Exception e) {
                e.printStackTrace();
                throw new CMPException(1,
                        "fail to generate POP[" + e.toString() + "]");
            }

            reqs.add(encCertReq);
        }

        try {
            kur.setContent(PKIBody.kur, reqs);
        } catch (Exception e) {
            throw new CMPException(1,
                    "fail to generate PKIMessage[" + e.toString() + "]");
        }

        // SIGN
        AlgorithmID id = AlgorithmID.SHA256WithRSA;
        ctx.setProtectionAlgID(id);

        genPKIProtection( ctx, kur);

        return kur;
    }

    /**
     * Builds a confirmation. It reuses the sender nonce already held in the context instead of
     * generating a new one, adds the stored recipient nonce, and sets no transaction ID. The body
     * has null content, and the message is returned without protection.
     */
    private static PKIMessage formatConf(CMPContext ctx) throws CMPException {
        PKIMessage conf = new PKIMessage();
        PKIHeader confHeader = conf.getHeader();
        confHeader.setVersion(ctx.getVersion());
        confHeader.setRecipient(ctx.getRecipient());
        confHeader.setSenderNonce(ctx.getSenderNonce());
        confHeader.setRecipNonce(ctx.getRecipientNonce());
        confHeader.setSenderKID(ctx.getSenderKID());
        confHeader.setRecipKID(ctx.getRecipientKID());
        confHeader.setMessageTime(new Date());

        try {
            conf.setContent(PKIBody.conf, null);
            return conf;
        } catch (Exception e) {
            System.err.println("this can't emerge!");
            throw new CMPException(1,
                "fail to generate PKIMessage["+e.toString()+"]");
        }
    }

    /**
     * Applies protection to an already filled message using the algorithm ID previously stored in
     * the context, so a builder must call setProtectionAlgID before this. Any failure, including a
     * null algorithm ID, is wrapped in a CMPException.
     */
    private static void genPKIProtection(
            CMPContext ctx,
            PKIMessage msg)
        throws CMPException
    {
        try {
            // The choice rests on an exact string match with the MAC OID: a match MACs with the
            // auth code, and any other algorithm falls through to signing with the old signing
            // private key.
            if (ctx.getProtectionAlgID().getAlg().equals("1.2.840.113533.7.66.13")) { // PasswordBased mac
                msg.mac(ctx.getAuthCode(), ctx.getProtectionAlgID());
            } else {
                msg.sign(ctx.getOldSignPrivKey(), ctx.getProtectionAlgID());
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new CMPException(1,
                "fail to generate PKIProtection[" + e.toString() + "]");
        }
    }
}
