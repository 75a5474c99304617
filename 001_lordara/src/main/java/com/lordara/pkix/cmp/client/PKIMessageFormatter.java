/*
 * Builds outgoing CMP request messages from a shared CMPContext: initialization (ir),
 * certification (cr), key update (kur), revocation (rr), certificate confirmation (certConf) and
 * confirmation (conf). A public format overload picks a private builder by body type. Each builder
 * fills the header, attaches the body and ends with genPKIProtection. The context carries state
 * between calls: the request builders store new keys, the certificate request id and the
 * protection algorithm. certConf and conf read those back, so they only make sense after a request
 * built on the same context.
 */
package com.lordara.pkix.cmp.client;

import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.Name;
import com.lordara.pkix.cmp.CertConfirmContent;
import com.lordara.pkix.cmp.CertStatus;
import com.lordara.pkix.cmp.PBMParameter;
import com.lordara.pkix.cmp.PKIBody;
import com.lordara.pkix.cmp.PKIHeader;
import com.lordara.pkix.cmp.PKIMessage;
import com.lordara.pkix.cmp.RevDetails;
import com.lordara.pkix.cmp.RevReqContent;
import com.lordara.pkix.cmp.crmf.CertReqMessages;
import com.lordara.pkix.cmp.crmf.CertReqMsg;
import com.lordara.pkix.cmp.crmf.CertTemplate;
import com.lordara.pkix.cmp.crmf.PKMACValue;
import com.lordara.pkix.cmp.crmf.ProofOfPossession;
import com.lordara.pkix.cmp.crmf.control.CertId;
import com.lordara.x509.X509CertImpl;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public class PKIMessageFormatter
{
    /**
     * Dispatches on the PKIBody tag and returns a message that already has its protection applied.
     * Any tag outside the six handled ones throws a plain Exception.
     */
    public static PKIMessage format(CMPContext ctx, int body_type)
	throws Exception
    {
        PKIMessage ret = null;
        switch(body_type)
        {
        case PKIBody.ir:
            ret = formatIR(ctx);
            break;

        case PKIBody.cr:
            ret = formatCR(ctx);
            break;

        case PKIBody.kur:
            ret = formatKUR(ctx);
            break;

        case PKIBody.rr:
            ret = formatRR(ctx);
            break;

        case PKIBody.certConf:
            ret = formatCertConfirm(ctx);
            break;

        case PKIBody.conf:
            ret = formatConf(ctx);
            break;

	default:
	    throw new Exception("Not Yet Implemented");
	}

	return ret;
    }

    /**
     * keySize only reaches the ir builder. cr and kur take their size from the context instead,
     * and rr, certConf and conf use no key size.
     */
    public static PKIMessage format(CMPContext ctx, int body_type, int keySize)
	throws Exception
    {
        PKIMessage ret = null;
        switch(body_type)
        {
        case PKIBody.ir:
            ret = formatIR(ctx, keySize);
            break;

        case PKIBody.cr:
            ret = formatCR(ctx);
            break;

        case PKIBody.kur:
            ret = formatKUR(ctx);
            break;

        case PKIBody.rr:
            ret = formatRR(ctx);
            break;

        case PKIBody.certConf:
            ret = formatCertConfirm(ctx);
            break;

        case PKIBody.conf:
            ret = formatConf(ctx);
            break;

	default:
	    throw new Exception("Not Yet Implemented");
	}

	return ret;
    }

    /**
     * The caller's key pair only reaches the ir builder, which stores it in the context as the
     * signing pair. Every other body type behaves as in the two-argument overload.
     */
    public static PKIMessage format(CMPContext ctx, int body_type,
	    PublicKey pubKey, PrivateKey privKey)
	throws Exception
    {
        PKIMessage ret = null;
        switch(body_type)
        {
        case PKIBody.ir:
            ret = formatIR(ctx, pubKey, privKey);
            break;

        case PKIBody.cr:
            ret = formatCR(ctx);
            break;

        case PKIBody.kur:
            ret = formatKUR(ctx);
            break;

        case PKIBody.rr:
            ret = formatRR(ctx);
            break;

        case PKIBody.certConf:
            ret = formatCertConfirm(ctx);
            break;

        case PKIBody.conf:
            ret = formatConf(ctx);
            break;

	default:
	    throw new Exception("Not Yet Implemented");
	}

	return ret;
    }

    /**
     * Default key size for ir is 2048 bits. cr and kur generate keys of the context's key size,
     * or 2048 bits when it is unset.
     */
    private static PKIMessage formatIR(CMPContext ctx)
	throws CMPException
    {
	return formatIR(ctx, 2048);
    }

    /**
     * Generates a fresh RSA pair of keySize bits and proves possession with a PKMACValue over the
     * auth code. It then protects the whole message with a password-based MAC.
     */
    private static PKIMessage formatIR(CMPContext ctx, int keySize) 
	throws CMPException
    {
	// begin generating ir
	PKIMessage ir = new PKIMessage();
	// generate ir-header
	PKIHeader hdr = ir.getHeader();
	hdr.setVersion(ctx.getVersion());
	hdr.setSenderKID(ctx.getSenderKID());
	// Both values are generated anew here. certConf and conf later read them back from the context
	// with getTransactionID and getSenderNonce.
	hdr.setTransacID(ctx.genTransactionID());
	hdr.setSenderNonce(ctx.genSenderNonce());

	// generate cert req
	CertReqMessages reqs = new CertReqMessages();
	CertReqMsg req = new CertReqMsg();
	req.setCertReqId(0);
	// Records request id 0 in the context so formatCertConfirm can put the same id into its
	// CertStatus. It must match the setCertReqId value on the line above.
	ctx.setSignCertReqID(0);
	CertTemplate tmpl = new CertTemplate();

	// generate signing key pair
	// for initial certificate request
	// do not use dn
	try 
	{
	    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
	    // The size goes straight to the JCA generator. If the size is rejected, the exception is
	    // rethrown below as a CMPException with code 1.
	    kpg.initialize(keySize);
	    KeyPair kp = kpg.generateKeyPair();
	    RSAPrivateKey privKey = (RSAPrivateKey) kp.getPrivate();
	    RSAPublicKey pubKey = (RSAPublicKey) kp.getPublic();

	    // The POP block below reads the keys back through the context getters, so they must be
	    // stored before it runs.
	    ctx.setSignPubKey(pubKey);
	    ctx.setSignPrivKey(privKey);

	    tmpl.setPublicKey(pubKey);
	} 
	catch (Exception e) 
	{
	    throw new CMPException(1, 
		    "keypair generate failed["+e.toString()+"]");
	}
	req.setCertTemplate(tmpl);

	// generate pop, set to req
	try 
	{
	    ProofOfPossession pop 
		= req.getProofOfPossession();
	    // POP input for ir is a PKMACValue built from the context's auth code and the new public
	    // key. The new private key then signs it with SHA1WithRSA.
	    PKMACValue pmv
		= new PKMACValue(
                    ctx.getAuthCode(), ctx.getSignPubKey());
	    pop.setSignature(pmv, ctx.getSignPubKey());
	    pop.signSignature(ctx.getSignPrivKey(), 
		    AlgorithmID.SHA1WithRSA, "Lordara");
	} 
	catch (Exception e) 
	{
	    e.printStackTrace();
	    throw new CMPException(1,
		    "fail to generate POP["+e.toString()+"]");
	}
	reqs.add(req);

	// set req-sequence to certreqmessages
	try 
	{
	    ir.setContent(PKIBody.ir, reqs);
	} 
	catch (Exception e) 
	{
	    throw new CMPException(1,
		    "fail to generate PKIMessage["+e.toString()+"]");
	}

	// password based MAC protection
	PBMParameter macparam = new PBMParameter();
	AlgorithmID id = null;
	try 
	{
	    // genPKIProtection compares against this algorithm OID to choose MAC protection over
	    // signing. The encoded PBMParameter is attached as the algorithm parameters.
	    id = new AlgorithmID("1.2.840.113533.7.66.13",
				macparam.getEncoded());
	} 
	catch (Exception e) 
	{}
	// Must be set before genPKIProtection, which reads the algorithm from the context rather than
	// from the message.
	ctx.setProtectionAlgID(id);

	genPKIProtection(ctx, ir);

	return ir;
    }
    /**
     * Same steps as the keySize variant, but no key is generated. The given pair becomes the
     * context's signing pair and is used for the POP.
     */
    private static PKIMessage formatIR(CMPContext ctx, PublicKey pubKey,
	    PrivateKey privKey) throws CMPException
    {
	// begin generating ir
	PKIMessage ir = new PKIMessage();
	// generate ir-header
	PKIHeader hdr = ir.getHeader();
	hdr.setVersion(ctx.getVersion());
	hdr.setSenderKID(ctx.getSenderKID());
	hdr.setTransacID(ctx.genTransactionID());
	hdr.setSenderNonce(ctx.genSenderNonce());

	// generate cert req
	CertReqMessages reqs = new CertReqMessages();
	CertReqMsg req = new CertReqMsg();
	req.setCertReqId(0);
	ctx.setSignCertReqID(0);
	CertTemplate tmpl = new CertTemplate();

	// use the given signing key pair
	// for initial certificate request
	// do not use dn
	try 
	{
	    ctx.setSignPubKey(pubKey);
	    ctx.setSignPrivKey(privKey);

	    tmpl.setPublicKey(pubKey);
	} 
	catch (Exception e) 
	{
	    throw new CMPException(1, 
		    "keypair generate failed["+e.toString()+"]");
	}
	req.setCertTemplate(tmpl);

	// generate pop, set to req
	try 
	{
	    ProofOfPossession pop 
		= req.getProofOfPossession();
	    PKMACValue pmv
		= new PKMACValue(
                    ctx.getAuthCode(), ctx.getSignPubKey());
	    pop.setSignature(pmv, ctx.getSignPubKey());
	    pop.signSignature(ctx.getSignPrivKey(), 
		    AlgorithmID.SHA1WithRSA, "Lordara");
	} 
	catch (Exception e) 
	{
	    e.printStackTrace();
	    throw new CMPException(1,
		    "fail to generate POP["+e.toString()+"]");
	}
	reqs.add(req);

	// set req-sequence to certreqmessages
	try 
	{
	    ir.setContent(PKIBody.ir, reqs);
	} 
	catch (Exception e) 
	{
	    throw new CMPException(1,
		    "fail to generate PKIMessage["+e.toString()+"]");
	}

	// password based MAC protection
	PBMParameter macparam = new PBMParameter();
	AlgorithmID id = null;
	try 
	{
	    id = new AlgorithmID("1.2.840.113533.7.66.13",
				macparam.getEncoded());
	} 
	catch (Exception e) 
	{}
	ctx.setProtectionAlgID(id);

	genPKIProtection(ctx, ir);

	return ir;
    }
    /**
     * Unlike ir, the header names the sender instead of a sender KID. The template carries a
     * subject DN, and the POP signs the sender name. Protection is a signature made with the old
     * key, not a MAC.
     */
    private static PKIMessage formatCR(CMPContext ctx)
	throws CMPException
    {
	PKIMessage cr = new PKIMessage();
	PKIHeader crHeader = cr.getHeader();
	crHeader.setVersion(ctx.getVersion());
	crHeader.setSender(ctx.getSender());
	crHeader.setTransacID(ctx.genTransactionID());
	crHeader.setSenderNonce(ctx.genSenderNonce());

	CertReqMessages reqs = new CertReqMessages();
	CertReqMsg req = new CertReqMsg();
	req.setCertReqId(0);
	ctx.setSignCertReqID(0);
	CertTemplate tmpl = new CertTemplate();

	// generate signing key pair
	try 
	{
	    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
	    // A context key size of -1 means unset, so 2048 is used; a value of 3072 would yield
	    // 3072-bit keys.
	    kpg.initialize(ctx.getKeysize() != -1 ? ctx.getKeysize() : 2048);
	    KeyPair kp = kpg.generateKeyPair();
	    PrivateKey privKey = kp.getPrivate();
	    PublicKey pubKey = kp.getPublic();

	    ctx.setSignPubKey(pubKey);
	    ctx.setSignPrivKey(privKey);

	    tmpl.setPublicKey(pubKey);
	} 
	catch (Exception e) 
	{
	    throw new CMPException(1, 
		    "keypair generate failed["+e.toString()+"]");
	}
	// The subject DN is the string form of the same sender Name placed in the header.
	tmpl.setSubjectDN(ctx.getSender().toString());
	req.setCertTemplate(tmpl);

	// generate pop, set to req
	try 
	{
	    ProofOfPossession pop 
		= req.getProofOfPossession();
	    // POP input here is the sender Name rather than a PKMACValue. It is still signed with the
	    // newly generated private key.
	    pop.setSignature(ctx.getSender(), ctx.getSignPubKey());
	    pop.signSignature(ctx.getSignPrivKey(), 
		    AlgorithmID.SHA1WithRSA, "Lordara");
	} 
	catch (Exception e) 
	{
	    e.printStackTrace();
	    throw new CMPException(1,
		    "fail to generate POP["+e.toString()+"]");
	}
	reqs.add(req);

	// set req-sequence to certreqmessages
	try 
	{
	    cr.setContent(PKIBody.cr, reqs);
	} 
	catch (Exception e) 
	{
	    throw new CMPException(1,
		    "fail to generate PKIMessage["+e.toString()+"]");
	}

	// Any algorithm other than the PBM OID sends genPKIProtection down the signature path. That
	// path uses the context's old signing private key, not the key just generated.
	AlgorithmID id = AlgorithmID.SHA1WithRSA;
	ctx.setProtectionAlgID(id);

	genPKIProtection(ctx, cr);

	return cr;
    }
    /**
     * Same shape as formatCR, plus an oldCertID control that identifies the certificate being
     * replaced. The context must therefore already hold the old signing certificate.
     */
    private static PKIMessage formatKUR(CMPContext ctx) 
	throws CMPException
    {
	PKIMessage kur = new PKIMessage();
	PKIHeader kurHeader = kur.getHeader();
	kurHeader.setVersion(ctx.getVersion());
	kurHeader.setSender(ctx.getSender());
	kurHeader.setTransacID(ctx.genTransactionID());
	kurHeader.setSenderNonce(ctx.genSenderNonce());

	CertReqMessages reqs = new CertReqMessages();
	CertReqMsg req = new CertReqMsg();
	req.setCertReqId(0);
	ctx.setSignCertReqID(0);
	CertTemplate tmpl = new CertTemplate();
	tmpl.setSubjectDN(ctx.getSender().toString());

	// generate signing key pair
	try 
	{
	    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
	    kpg.initialize(ctx.getKeysize() != -1 ? ctx.getKeysize() : 2048);
	    KeyPair kp = kpg.generateKeyPair();
	    PrivateKey privKey = kp.getPrivate();
	    PublicKey pubKey = kp.getPublic();

	    ctx.setSignPubKey(pubKey);
	    ctx.setSignPrivKey(privKey);

	    tmpl.setPublicKey(pubKey);
	} 
	catch (Exception e) 
	{
	    throw new CMPException(1, 
		    "keypair generate failed["+e.toString()+"]");
	}
	req.setCertTemplate(tmpl);

	// set oldCertID control
	try 
	{
	    // Identifies the old certificate by serial number and issuer. Both casts must hold for the
	    // context's old certificate; a failure of either one surfaces as the CMPException below.
	    CertId certid
		= new CertId(
		((X509Certificate)ctx.getOldSignCertificate()).getSerialNumber(),
		        (Name)((X509Certificate)ctx.getOldSignCertificate()).getIssuerDN());
	    // The control is registered under this OID; the comment above names it oldCertID.
	    req.addControl(new ASN1OID(
		"1.3.6.1.5.5.7.5.1.5"),
		certid);
	} 
	catch (Exception e) 
	{
	    e.printStackTrace();
	    throw new CMPException(1,
		    "fail to add oldCertID control["+e.toString()+"]");
	}

	// generate pop, set to req
	try 
	{
	    ProofOfPossession pop 
		= req.getProofOfPossession();
	    pop.setSignature(ctx.getSender(), ctx.getSignPubKey());
	    pop.signSignature(ctx.getSignPrivKey(), 
		    AlgorithmID.SHA1WithRSA, "Lordara");
	} 
	catch (Exception e) 
	{
	    e.printStackTrace();
	    throw new CMPException(1,
		    "fail to generate POP["+e.toString()+"]");
	}
	reqs.add(req);

	// set req-sequence to certreqmessages
	try 
	{
	    kur.setContent(PKIBody.kur, reqs);
	} 
	catch (Exception e) 
	{
	    throw new CMPException(1,
		    "fail to generate PKIMessage["+e.toString()+"]");
	}

	AlgorithmID id = AlgorithmID.SHA1WithRSA;
	ctx.setProtectionAlgID(id);

	genPKIProtection(ctx, kur);

	return kur;
    }

    
/**
 * Builds a single RevDetails from the old signing certificate. No key is generated, and the
 * message is signed with the old private key through genPKIProtection.
 */
private static PKIMessage formatRR(CMPContext ctx) throws CMPException
    {
	PKIMessage rr = new PKIMessage();
	PKIHeader rrHeader = rr.getHeader();
	rrHeader.setVersion(ctx.getVersion());
	rrHeader.setSender(ctx.getSender());
	rrHeader.setSenderNonce(ctx.genSenderNonce());
	rrHeader.setTransacID(ctx.genTransactionID());

	RevReqContent rrc = new RevReqContent();
	RevDetails req = new RevDetails();

	// The cast requires the stored old certificate to be an X509CertImpl. A mismatch throws before
	// the try block, so it is not wrapped in a CMPException.
	req.setFromCertificate((X509CertImpl)ctx.getOldSignCertificate());

	// set revocation details to revocation request content
	rrc.add(req);
	try 
	{
	    rr.setContent(PKIBody.rr, rrc);
	} 
	catch (Exception e) 
	{
	    throw new CMPException(1,
		    "fail to generate PKIMessage["+e.toString()+"]");
	}

	AlgorithmID id = AlgorithmID.SHA1WithRSA;
	ctx.setProtectionAlgID(id);

	genPKIProtection(ctx, rr);

	return rr;
    }

    /**
     * Reuses the transaction ID and sender nonce stored by the earlier request, and echoes the
     * recipient nonce held in the context. It does not set a protection algorithm, so it relies on
     * the one stored by the preceding builder.
     */
    private static PKIMessage formatCertConfirm(CMPContext ctx)
	throws CMPException
    {
	PKIMessage certConf = new PKIMessage();
	PKIHeader certConfHdr = certConf.getHeader();
	certConfHdr.setVersion(ctx.getVersion());
	certConfHdr.setRecipient(ctx.getRecipient());
	certConfHdr.setSenderNonce(ctx.getSenderNonce());
	certConfHdr.setRecipNonce(ctx.getRecipientNonce());
	certConfHdr.setTransacID(ctx.getTransactionID());
	certConfHdr.setSenderKID(ctx.getSenderKID());
	CertConfirmContent ccc = new CertConfirmContent();

	try 
	{
	    // The CertStatus is built from the issued signing certificate. Its request id is the one
	    // recorded when the request was built, which is 0 in every builder shown.
	    CertStatus cs = new CertStatus(
		    (X509Certificate)ctx.getSignCertificate());
	    cs.setCertReqId(ctx.getSignCertReqID());
	    ccc.add(cs);
	} 
	catch (Exception e) 
	{
	    throw new CMPException(1,
		    "fail to hash certificate["+e.toString()+"]");
	}
	try 
	{
	    certConf.setContent(PKIBody.certConf, ccc);
	} 
	catch (Exception e) 
	{
	    throw new CMPException(1,
		    "fail to generate PKIMessage["+e.toString()+"]");
	}
	// Protection follows whatever algorithm the last request builder stored: a MAC after ir, a
	// signature after cr or kur.
	genPKIProtection(ctx, certConf);

	return certConf;
    }

    /**
     * Carries no body content. Like certConf, it reuses the transaction ID and nonces from the
     * context and the protection algorithm stored earlier.
     */
    private static PKIMessage formatConf(CMPContext ctx)
	throws CMPException
    {
	PKIMessage conf = new PKIMessage();
	PKIHeader confHeader = conf.getHeader();
	confHeader.setVersion(ctx.getVersion());
	confHeader.setRecipient(ctx.getRecipient());
	confHeader.setSenderNonce(ctx.getSenderNonce());
	confHeader.setRecipNonce(ctx.getRecipientNonce());
	confHeader.setTransacID(ctx.getTransactionID());
	confHeader.setSenderKID(ctx.getSenderKID());

	try 
	{
	    // The body value is null because the conf body holds no data.
	    conf.setContent(PKIBody.conf, null);
	} 
	catch (Exception e) 
	{
	    System.err.println("this can't emerge!");
	    throw new CMPException(1,
		    "fail to generate PKIMessage["+e.toString()+"]");
	}
	genPKIProtection(ctx, conf);

	return conf;
    }

    /**
     * Applies protection chosen by the context's algorithm ID. The PBM OID gives a MAC keyed by
     * the auth code, and any other algorithm gives a signature with the old signing private key.
     * Every failure, including a missing algorithm ID, is rethrown as a CMPException with code 1.
     */
    private static void genPKIProtection(CMPContext ctx, PKIMessage msg)
	throws CMPException
    {
	try 
	{
	    // The match is on the exact OID string stored by formatIR, so any other algorithm falls
	    // through to signing.
	    if (ctx.getProtectionAlgID().getAlg().equals(
			"1.2.840.113533.7.66.13")) 
	    {
		// using PBM
		msg.mac(ctx.getAuthCode(), ctx.getProtectionAlgID());
	    } 
	    else 
	    {
		// using signature using old certificate
		msg.sign(ctx.getOldSignPrivKey(),
			ctx.getProtectionAlgID());
	    }
	} 
	catch (Exception e) 
	{
	    throw new CMPException(1,
		    "fail to generate PKIProtection["+e.toString()+"]");
	}
    }
}
