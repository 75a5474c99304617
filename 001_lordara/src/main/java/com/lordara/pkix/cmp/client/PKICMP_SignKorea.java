/*
 * Runs certificate management (CMP) exchanges with a CA server: initial registration, key
 * recovery, key update, and general messages that fetch CA certificates or start a key update.
 * Each request builds a CMPContext from the client's version, URI and KeyStore entries, then has
 * PKIMessageFormatter_SignKorea encode the message. The message goes out through a CMPTransport,
 * and checkMsg validates the reply before its certificates are read. A confirmation message is
 * sent and the transport closed, and only then are the new keys and certificates written back into
 * the shared KeyStore. Signing entries live under an alias and encryption entries under the same
 * alias plus "_enc", and every method that reads or writes the store relies on that pairing.
 * Free-text key/value pairs parsed from general-message replies are kept in a table that later IR
 * and KRR requests copy into their context.
 */
package com.lordara.pkix.cmp.client;

import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.GeneralName;
import com.lordara.cryptox.spec.PBEKeySpec;
import com.lordara.cryptox.spec.PBEParameterSpec;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.lordara.pkcs.pkcs8.PrivateKeyInfo;
import com.lordara.pki.pkcs12.LordaraPKCS12Provider;
import com.lordara.pkix.cmp.CertRepMessage;
import com.lordara.pkix.cmp.CertResponse;
import com.lordara.pkix.cmp.CertifiedKeyPair;
import com.lordara.pkix.cmp.ErrorMsgContent;
import com.lordara.pkix.cmp.GeneralMessage;
import com.lordara.pkix.cmp.KeyRecRepContent;
import com.lordara.pkix.cmp.PKIBody;
import com.lordara.pkix.cmp.PKIFreeText;
import com.lordara.pkix.cmp.PKIHeader;
import com.lordara.pkix.cmp.PKIMessage;
import com.lordara.pkix.cmp.PKIStatusInfo;
import com.lordara.pkix.cmp.client.transport.CMPTransport;
import com.lordara.pkix.cmp.client.transport.CMPTransportFactory;
import com.lordara.pkix.cmp.client.util.PKIMessageDump;
import com.lordara.pkix.cmp.client.util.URI;
import com.lordara.pkix.cmp.crmf.EncryptedValue;
import com.lordara.pkix.cmp.util.x509CertificateInfo;
import com.lordara.provider.crypto.LordaraProvider;
import com.lordara.provider.pkix.LordaraPKIXProvider;
import com.lordara.x509.X509CertImpl;
import com.lordara.x509.extensions.SubjectKeyIdentifier;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.BadPaddingException;

public class PKICMP_SignKorea {

	/**
	 * Shared by every request: setFromKeyStore reads user and CA entries from it, and IR, KRR, KUR
	 * and GENM write issued keys and CA certificates back into it.
	 */
	private KeyStore keyStore;
	private URI uri;
	/**
	 * One of CMP1999 or CMP2000; each request passes it to a new CMPContext.
	 */
	private int version;
	/**
	 * Suffix that turns a signing alias into its paired encryption alias, e.g. "user" becomes
	 * "user_enc" and "signKoreaCA" becomes "signKoreaCA_enc".
	 */
	private static String ENC_CERT_SURFIX = "_enc";
	public final static int CMP1999 = 1;
	public final static int CMP2000 = 2;
	/**
	 * Selectors for requestGENM; the chosen value is also stored in the context with setGENMType
	 * so the formatter can build the matching general message.
	 */
	public final static int GET_SIGNKOREA_CA_CERT = 1;
	public final static int REQUEST_KUR = 2;

	/**
	 * Filled by parseFreeText from general-message replies, or replaced by setFreeText, and handed
	 * by reference to the context in requestIR and requestKRR.
	 */
	private Hashtable freeText = new Hashtable();
	/**
	 * Default -1 and signAlgorithm default "" are copied into the context by requestIR and
	 * requestKRR; requestKUR does not set them.
	 */
	private int key_size = -1;
	private String signAlgorithm = "";

	static {
		// Registered at class load, before any instance exists, so that the provider-name lookups
		// in the constructor and in the key export methods can succeed.
		Security.addProvider(new LordaraProvider());
		Security.addProvider(new LordaraPKCS12Provider());
		Security.addProvider(new LordaraPKIXProvider());
	}

	CMPTransportFactory transf = CMPTransportFactory.getInstance();
	CMPTransport trans = null;
	
	/**
	 * When true, getTransport keeps one transport and only updates its context between requests;
	 * when false, it closes the old transport and opens a new one for every request.
	 */
	private boolean isSingleTransport = true;
	public void setUseSingleTransport(boolean uset) {
    	isSingleTransport = uset;
    }
    public boolean getUseSingleTransport() {
    	return isSingleTransport;
    }
    
    private CMPTransport singleTransport = null;
    /**
     * Returns the transport for ctx. In single mode the first call creates the transport and later
     * calls pass the new context to it through updateCtx. Otherwise any previous transport is
     * closed, with errors ignored, before a fresh one is made.
     */
    protected CMPTransport getTransport(CMPContext ctx) throws CMPException {
    
    	if(isSingleTransport) {
    		if(singleTransport == null) {
    			singleTransport = CMPTransportFactory.getInstance().getCMPTransport(ctx);
    		}
    		else {
    			// change server ip, port
    			singleTransport.updateCtx(ctx);
    		}
    	}
    	else {
    		if(singleTransport != null) {
    			try {
    				singleTransport.close();
    			}catch(Exception ex) {}	
    		}
    		singleTransport = CMPTransportFactory.getInstance().getCMPTransport(ctx);
    	}
    	return singleTransport;
    }

    /**
     * Releases any remaining transport when the object is collected, after the superclass
     * finalizer runs.
     */
    protected void finalize() throws Throwable {
    	super.finalize();
    	closeTransport();
    }
    
    protected void closeTransport() {
    	// Close errors are printed rather than thrown, so the field is always cleared below.
    	if(singleTransport != null ) {
    		try {
    			singleTransport.close(); 
    		}
    		catch(Exception e) {
    			e.printStackTrace();
    		}
    	}
    	singleTransport = null;
    }
	/** 
	 * Constructs a PKICMP Client with default version(CMP1999)
	 * 
	 * @param ks a KeyStore
	 * @param uri URI of CAServer
	 */
	public PKICMP_SignKorea(KeyStore ks, URI uri) throws CMPException {
		// Delegates with CMP1999 as the version.
		this(CMP1999, ks, uri);
	}
	
	/** 
	 * Constructs a PKICMP Client with default version(CMP1999)
	 * 
	 * @param uri URI message infomation
	 */
	public PKICMP_SignKorea(URI uri) throws CMPException, 
					KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, 
					CertificateException, IOException {
		this(CMP1999, uri);
	}
	
	/** 
	 * Constructs a PKICMP Client with specified version
	 * 
	 * @param version specify CMP version
	 * @param ks a KeyStore
	 * @param uri URI of CAServer
	 */
	public PKICMP_SignKorea(int version, KeyStore ks, URI uri) 
	throws CMPException {
		// The given KeyStore is used as is; it must already be loaded, since later calls read and
		// write its entries directly.
		this.keyStore = ks;
		this.version = version;
		this.uri = uri;
	}
	
	/** 
	 * Constructs a PKICMP Client with specified version
	 * 
	 * @param version specify CMP version
	 * @param uri URI message infomation
	 */
	public PKICMP_SignKorea(int version, URI uri) 
	throws CMPException, KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, 
				CertificateException, IOException {
		// Creates an empty PKCS12 store from the named provider; load(null, null) initializes it
		// so entries can be added by initKeyStore or by the request methods.
		this.keyStore = KeyStore.getInstance("PKCS12", "LordaraPKCS12");
		keyStore.load(null, null);
		this.version = version;
		this.uri = uri;
	}
	
	/**
	 * Initializes KeyStore with specified certificate
	 * 
	 * @param caAlias alias name of CA cert
	 * @param signCaCertPath server(signature) cert data
	 * @param signCaEncCertPath server(encryption) cert data
	 * @param userCertPath file path name of user cert
	 * @param privKeyPath file path name of user's encrypted private key
	 * @param pinNumber password for private key
	 * @param keyEntryAlias alias name of user's cert
	 * @param saveKeyPassword password for keyentry
	 */
	public void initKeyStore(String caAlias,
							 String signCaCertPath, 
							 String signCaEncCertPath,
							 String userCertPath,
							 String privKeyPath, 
							 String pinNumber,
							 String keyEntryAlias, 
							 String saveKeyPassword)
	throws Exception {
		
		Certificate cert = null;
		
		// The CA certificates are stored only when both CA arguments are non-null; in either
		// branch the user certificate and decrypted private key are stored under keyEntryAlias.
		if(signCaCertPath != null && signCaEncCertPath != null) {
			// The CA arguments are treated as certificate data and passed as bytes, while the user
			// certificate and key below are read from files.
			cert = x509CertificateInfo.loadCertificate(
				signCaCertPath.getBytes());											
			this.keyStore.setCertificateEntry(caAlias, cert);

			cert = x509CertificateInfo.loadCertificate(
				signCaEncCertPath.getBytes());											
			// The encryption CA certificate goes under caAlias plus "_enc", the alias that
			// setFromKeyStore looks for.
			this.keyStore.setCertificateEntry(caAlias+ENC_CERT_SURFIX, cert);
			
			Certificate[] certs = new Certificate[1];
			
			cert = x509CertificateInfo.loadCertificateFromFile(userCertPath);
			certs[0] = cert;
			
			// Decrypts the PKCS#8 file with pinNumber; a wrong password surfaces as CMPException
			// 1012 from loadPrivateKey.
			PrivateKey priKey = loadPrivateKey(privKeyPath, pinNumber);	
			// The key entry is protected with saveKeyPassword, which later calls must pass as
			// their entry password to read it back.
			this.keyStore.setKeyEntry(keyEntryAlias, priKey, 
			saveKeyPassword.toCharArray(), certs);			
		}else {
			Certificate[] certs = new Certificate[1];
			
			cert = x509CertificateInfo.loadCertificateFromFile(userCertPath);
			certs[0] = cert;
			
			PrivateKey priKey = loadPrivateKey(privKeyPath, pinNumber);	
			this.keyStore.setKeyEntry(keyEntryAlias, priKey, 
			saveKeyPassword.toCharArray(), certs);
			
		}
	}
	
	/**
	 * sends initial registration message to Server
	 * 
	 * @param userPin universal identificaiton number
	 * @param caAlias alias name of CA cert
	 * @param refVal reference number of Certificate
	 * @param authCode auth code of Certificate
	 * @param numberOfCerts number of certification to request(1 or 2)
	 */
	public void requestIR(String keyEntryAlias, String pinNumber, 
		String userPin, String caAlias, String refVal, 
		String authCode, int numberOfCerts)
	throws CMPException {		
		CMPContext ctx = new CMPContext(version);
		// Loads the CA encryption certificate, and the user key entry if present, into ctx before
		// the header fields below are set.
		setFromKeyStore(ctx, this.keyStore, keyEntryAlias, pinNumber, caAlias);

		// Sender and recipient are placeholder names of type 1 holding a single space; they
		// replace any DN sender that setFromKeyStore may have set.
		GeneralName sender = new GeneralName();
		sender.set(1, " ");
		
		GeneralName recipient = new GeneralName();
		recipient.set(1, " ");

		ctx.setSender(sender);
		ctx.setRecipient(recipient);				
		
		// The reference value becomes the sender key ID and the auth code is kept for message
		// protection; checkMsg later uses the auth code as the verify key for one protection
		// algorithm.
		ctx.setSenderKID(refVal.getBytes());
		ctx.setAuthCode(authCode.getBytes());
		ctx.setURI(this.uri);
		ctx.setRequestCertNum(numberOfCerts);
		ctx.setIdn(userPin);
		ctx.setKeysize(key_size);
		ctx.setSignAlgorithm(signAlgorithm);
		ctx.setFreeText(freeText);
		
		try {						
			// Sends the IR and dumps the reply to a file in the working directory before checking
			// it, so the dump exists even when the check fails.
			PKIMessage ir = PKIMessageFormatter_SignKorea.format(
				ctx, PKIBody.ir);
			CMPTransport trans = getTransport(ctx);
			PKIMessage ip = trans.process(ir);
			PKIMessageDump.dumpFile(ip, "ip_signkorea.dump");		
			
			checkMsg(ctx, ip, PKIBody.ip);			
			CertRepMessage crm = (CertRepMessage)ip.getContentBody();
			// The CA must answer with exactly one response per requested certificate; for
			// numberOfCerts 2, a reply with one response is rejected here.
			if(crm.nOfResponses() != ctx.getRequestCertNum()) 
				throw new CMPException(2, 
					(short) 2004,
					(short) 104,
					(short) 108,
					"expected number of response is only one, "
					+"but this time["+crm.nOfResponses()+"]");
			
			// The first response always carries the signing certificate in clear form.
			CertResponse crp = crm.responseAt(0);
			PKIStatusInfo psi = crp.getStatusInfo();
			checkPKIStatusInfo(psi);
			ctx.setSignCertificate(crp.getIssuedCert());
			
			if(ctx.getRequestCertNum() == 2) {
				// The second response carries the encryption certificate as an EncryptedValue. Its
				// symmetric algorithm is set to SEED-CBC, with the 16 ASCII bytes DER-wrapped as
				// an OCTET STRING for the IV parameter. It is then decrypted with the encryption
				// private key held in the context.
				crp = crm.responseAt(1);
				psi = crp.getStatusInfo();
				checkPKIStatusInfo(psi);				
				CertifiedKeyPair ckp = crp.getCertifiedKeyPair();
				EncryptedValue encCert = ckp.getEncryptedCert();
				DEREncoder enc = new DEREncoder();
				enc.encodeOctetString("0123456789012345".getBytes());
		        byte[] ivparam = enc.toByteArray();
		        AlgorithmID symmAlg = new AlgorithmID("SEEDcbc", ivparam);
				encCert.setSymmAlg(symmAlg);
				this.rawCert = encCert.getData(ctx.getEncPrivKey());
				X509CertImpl issuedEncCert = new X509CertImpl(this.rawCert);

				ctx.setEncCertificate(issuedEncCert);
			}
			// The confirmation is built from the same context, so it reuses the nonces that
			// checkMsg recorded.
			PKIMessage conf = PKIMessageFormatter_SignKorea.format(
				ctx, PKIBody.conf);			
			trans.process(conf);
			trans.close();
		}
		catch(CMPException ce) {
			throw ce;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new CMPException(1, 
				(short) 1005,
				(short) 104,
				(short) 108,
				"on processing IR["+e.toString()+"]");
		}
		
		// Runs only after the exchange and confirmation have succeeded, so a failed request never
		// overwrites existing entries.
		try {
			// The PIN used to read the old entry also protects the new entries.
			String saveKeyPassword = pinNumber;
			Certificate[] certs = null;
			Key privKey = null;
			
			certs = new Certificate[1];
			certs[0] = ctx.getSignCertificate();
			privKey = ctx.getSignPrivKey();
			// Replaces the entry under keyEntryAlias with the newly certified signing key; with
			// two certificates the encryption pair goes under keyEntryAlias plus "_enc".
			this.keyStore.setKeyEntry(keyEntryAlias, privKey, 
				saveKeyPassword.toCharArray(), certs);
			
			if(ctx.getRequestCertNum() == 2) {						
				certs = new Certificate[1];
				certs[0] = ctx.getEncCertificate();
				privKey = ctx.getEncPrivKey();
				this.keyStore.setKeyEntry(keyEntryAlias+ENC_CERT_SURFIX, privKey, 
					saveKeyPassword.toCharArray(), certs);				
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new CMPException(3, 
				(short) 3001,
				(short) 104,
				(short) 108,
				"on saving private key and cert into keystore["
				+e.toString()+"]");
		}
	}

	/**
	 * sends key recovery message to Server
	 * 
	 * @param userPin universal identificaiton number
	 * @param caAlias alias name of CA cert
	 * @param refVal reference number of Certificate
	 * @param authCode auth code of Certificate
	 * @param numberOfCerts number of certification to request(1 or 2)
	 */
	public void requestKRR(String keyEntryAlias, String pinNumber, 
		String userPin, String caAlias, String refVal, 
		String authCode, int numberOfCerts)
	throws CMPException {		
		CMPContext ctx = new CMPContext(version);
		// Unlike requestIR, the placeholder sender and recipient are set only after the reply is
		// checked, so the KRR itself goes out with whatever sender setFromKeyStore placed in the
		// context.
		setFromKeyStore(ctx, this.keyStore, keyEntryAlias, pinNumber, caAlias);
		ctx.setSenderKID(refVal.getBytes());
		ctx.setAuthCode(authCode.getBytes());
		ctx.setURI(this.uri);
		ctx.setRequestCertNum(numberOfCerts);
		ctx.setIdn(userPin);
		ctx.setKeysize(key_size);
		ctx.setSignAlgorithm(signAlgorithm);
		ctx.setFreeText(freeText);
		
		try {						
			PKIMessage krr = PKIMessageFormatter_SignKorea.format(
				ctx, PKIBody.krr);
			CMPTransport trans = getTransport(ctx);
			PKIMessage krp = trans.process(krr);
			PKIMessageDump.dumpFile(krp, "krp_signkorea.dump");			
			
			checkMsg(ctx, krp, PKIBody.krp);			
			// A key recovery reply has a single status and a single certificate, so there is no
			// response count check here.
			KeyRecRepContent krrc = (KeyRecRepContent)krp.getContentBody();			
			PKIStatusInfo psi = krrc.getStatusInfo();
			checkPKIStatusInfo(psi);
			// Only the signing certificate is taken from the reply; the keys stored below come
			// from the context.
			ctx.setSignCertificate(krrc.getCertificate());
			
			GeneralName sender = new GeneralName();
			sender.set(1, " ");
			
			GeneralName recipient = new GeneralName();
			recipient.set(1, " ");
			
			ctx.setSender(sender);
			ctx.setRecipient(recipient);	
			PKIMessage conf = PKIMessageFormatter_SignKorea.format(
				ctx, PKIBody.conf);			
			trans.process(conf);
			trans.close();
		}
		catch(CMPException ce) {
			throw ce;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new CMPException(1, 
				"on processing KRR["+e.toString()+"]");
		}
		
		// Stores the recovered entries with the same alias and password rules as requestIR.
		try {
			String saveKeyPassword = pinNumber;
			Certificate[] certs = null;
			Key privKey = null;
			
			certs = new Certificate[1];
			certs[0] = ctx.getSignCertificate();
			privKey = ctx.getSignPrivKey();
			this.keyStore.setKeyEntry(keyEntryAlias, privKey, 
				saveKeyPassword.toCharArray(), certs);
			
			if(ctx.getRequestCertNum() == 2) {						
				certs = new Certificate[1];
				certs[0] = ctx.getEncCertificate();
				privKey = ctx.getEncPrivKey();
				this.keyStore.setKeyEntry(keyEntryAlias+ENC_CERT_SURFIX, privKey, 
					saveKeyPassword.toCharArray(), certs);				
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new CMPException(3, 
				"on saving private key and cert into keystore["
				+e.toString()+"]");
		}
	}
		
	/**
	 * sends update certification message to Server
	 * 
	 * @param keyEntryAlias alias name of user's cert
	 * @param saveKeyPassword password of keyentry
	 * @param userPin universal identification number
	 * @param numberOfCerts number of certification to request(1 or 2)
	 */
	public void requestKUR(String keyEntryAlias, String saveKeyPassword, String userPin, int numberOfCerts)
    throws CMPException {
        CMPContext ctx = new CMPContext(version);

        // KUR does not set sender KID or auth code here; setFromKeyStore derives them from the
        // existing key entry and the CA entries under the fixed alias "signKoreaCA".
        ctx.setURI(this.uri);
        ctx.setRequestCertNum(numberOfCerts);
        ctx.setIdn(userPin);
	
		// Load KeyStore
		setFromKeyStore(ctx, this.keyStore, keyEntryAlias, saveKeyPassword, "signKoreaCA");
		
		try {
			PKIMessage kur = PKIMessageFormatter_SignKorea.format(
				ctx, PKIBody.kur);
			CMPTransport trans = getTransport(ctx);
			PKIMessage kup = trans.process(kur);
			PKIMessageDump.dumpFile(kup, "kup_signkorea.dump");
			
			checkMsg(ctx, kup, PKIBody.kup);			
			CertRepMessage crm = (CertRepMessage)kup.getContentBody();	
					
			// As in requestIR, the reply must hold exactly numberOfCerts responses; here a
			// mismatch is reported with detail code 111.
			if(crm.nOfResponses() != ctx.getRequestCertNum())
				throw new CMPException(2,
					(short) 2004,
					(short) 104,
					(short) 111,
					"expected number of response is "+ctx.getRequestCertNum()+", but this time["+crm.nOfResponses()+"]");
				
			CertResponse crp = crm.responseAt(0);
			PKIStatusInfo psi = crp.getStatusInfo();
			checkPKIStatusInfo(psi);
			ctx.setSignCertificate(crp.getIssuedCert());

			if(ctx.getRequestCertNum() == 2) {
				
				// The encryption certificate is decrypted exactly as in requestIR: SEED-CBC with
				// the DER-wrapped 16-byte IV and the context's encryption private key.
				crp = crm.responseAt(1);
				psi = crp.getStatusInfo();
				checkPKIStatusInfo(psi);
				CertifiedKeyPair ckp = crp.getCertifiedKeyPair();
				EncryptedValue encCert = ckp.getEncryptedCert();
				DEREncoder enc = new DEREncoder();
				enc.encodeOctetString("0123456789012345".getBytes());
				byte[] ivparam = enc.toByteArray();
				AlgorithmID symmAlg = new AlgorithmID("SEEDcbc", ivparam);
				encCert.setSymmAlg(symmAlg);
				this.rawCert = encCert.getData(ctx.getEncPrivKey());
				X509CertImpl issuedEncCert = new X509CertImpl(this.rawCert);
				
				ctx.setEncCertificate(issuedEncCert);
			}
			PKIMessage conf = PKIMessageFormatter_SignKorea.format(
				ctx, PKIBody.conf);
			trans.process(conf);
			trans.close();			
		}
		catch(CMPException ce) {
			throw ce;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new CMPException(1, (short) 1010, (short) 104, (short) 111, "on processing KUR["+e.toString()+"]");
		}
		
		// New entries overwrite the old ones under the same aliases, so after success the previous
		// key pair is no longer in the store.
		try {
			Certificate[] certs = null;
			Key privKey = null;
			
			certs = new Certificate[1];
			certs[0] = ctx.getSignCertificate();
			privKey = ctx.getSignPrivKey();
			
			this.keyStore.setKeyEntry(keyEntryAlias, privKey, 
					saveKeyPassword.toCharArray(), certs);
	
			if(ctx.getRequestCertNum() == 2)  {
				
				certs = new Certificate[1];
				certs[0] = ctx.getEncCertificate();
				privKey = ctx.getEncPrivKey();
				
				this.keyStore.setKeyEntry(keyEntryAlias+ENC_CERT_SURFIX, privKey, 
					saveKeyPassword.toCharArray(), certs);				
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new CMPException(3, (short) 3001, (short) 104, (short) 111, "on saving private key and cert into keystore[" +e.toString()+ "]");
		}
	}
	/**
	 * Holds the last decrypted encryption certificate bytes from requestIR or requestKUR; each
	 * such call overwrites it.
	 */
	private byte[] rawCert = null;
	
	/**
	 * request for getting SignKorea CA Certificate
	 * 
	 * @param caAlias alias name of CA cert
	 * @param refVal reference number of Certificate
	 * @param authCode auth code of Certificate
	 */
	public int requestGetCACert(String caAlias, String refVal, String authCode) 
	throws CMPException {
		// Packs the arguments in the order requestGENM reads them: CA alias, reference value, auth
		// code.
		Vector args = new Vector();
		args.add(caAlias);
		args.add(refVal);
		args.add(authCode);
				
		Vector ret = requestGENM(GET_SIGNKOREA_CA_CERT, args);		
		// Returns 1, or 2 when the reply's free text reports user-side key generation; see
		// requestGENM.
		return ((Integer)ret.elementAt(0)).intValue();
	}
	
	/**
	 * request for getting Intiaial Key Update(PreKUR) Message
	 * 
	 * @param keyEntryAlias alias name of user's cert
	 * @param saveKeyPassword password for keyentry
	 */
	public int requestPreKUR(String keyEntryAlias, String saveKeyPassword) 
	throws CMPException {
		// Packs the alias and entry password that the REQUEST_KUR branch of requestGENM reads.
		Vector args = new Vector();
		args.add(keyEntryAlias);
		args.add(saveKeyPassword);
		
		Vector ret = requestGENM(REQUEST_KUR, args);		
		return ((Integer)ret.elementAt(0)).intValue();
	}
	
	/**
	 * Builds and sends a general message of the given type and stores the CA certificates from the
	 * reply. It returns a Vector whose first element is the number of certificates available, 1 or
	 * 2. An unknown type throws CMPException 4001 before anything is sent.
	 */
	private Vector requestGENM(int type, Vector args) 
	throws CMPException {
		Vector ret = null;
		CMPContext ctx = new CMPContext(version);
		ctx.setURI(this.uri);
		
		GeneralName sender = new GeneralName();
		GeneralName recipient = new GeneralName();
		
		switch(type) {
			case GET_SIGNKOREA_CA_CERT: {
				String caCertAlias = (String)args.elementAt(0);
				// The reference value and auth code become the sender key ID and authentication
				// secret, as in requestIR.
				byte[] refVal = ((String)args.elementAt(1)).getBytes();
				byte[] authCode = ((String)args.elementAt(2)).getBytes();
					
				sender.set(1, " ");
				recipient.set(1, " ");
				
				ctx.setSender(sender);
				ctx.setRecipient(recipient);
				
				ctx.setSenderKID(refVal);
				ctx.setAuthCode(authCode);
				ctx.setCAAlias(caCertAlias);
				
			} break;
				
			case REQUEST_KUR: {	
				String keyEntryAlias = (String)args.elementAt(0);
				String saveKeyPassword = (String)args.elementAt(1);
	
				sender.set(1, " ");
				// The recipient name "INI_RENEW" marks this general message as the key update
				// request.
				recipient.set(1, "INI_RENEW");
				
				
				ctx.setSender(sender);
				ctx.setRecipient(recipient);	
				setFromKeyStore(ctx, this.keyStore, keyEntryAlias, saveKeyPassword, "signKoreaCA");
				
				// The sender key ID is the decimal text of the current certificate's serial
				// number; for serial 4660 it is the bytes of "4660". This overrides the subject
				// key ID set by setFromKeyStore.
				X509Certificate userCert = (X509Certificate)ctx.getOldSignCertificate();
				String serialString = userCert.getSerialNumber().toString();
				ctx.setSenderKID(serialString.getBytes());				
				
				ctx.setCAAlias("signKoreaCA");
				
			} break;
			
			default:
				throw new CMPException(4,
					(short) 4001,
					(short) 104,
					(short) 102,
					"not supported type");
		}
		
		ctx.setGENMType(type);
		
		PKIMessage genp = null;
		try {
			PKIMessage genm = PKIMessageFormatter_SignKorea.format(
				ctx, PKIBody.genm);
			CMPTransport trans = getTransport(ctx);
			genp = trans.process(genm);			
			// The reply's header free text is parsed into the shared table before checkMsg runs,
			// so the table is updated even if the reply then fails validation.
			parseFreeText(genp.getHeader().getFreeText().toString());
			
			PKIMessageDump.dumpFile(genp, "genp_signkorea.dump");			
			
			checkMsg(ctx, genp, PKIBody.genp);			
		}
		catch(CMPException ce) {
			throw ce;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new CMPException(1, 
				(short) 1007,
				(short) 104,
				(short) 102,
				"on processing IR["+e.toString()+"]");
		}
				
		GeneralMessage msgs = (GeneralMessage)genp.getContentBody();
		switch(type) {
			case GET_SIGNKOREA_CA_CERT:
			case REQUEST_KUR: {
				try {
					PKIFreeText freeText = genp.getHeader().getFreeText();
					String[] texts = freeText.getAllTexts();
										
					ret = new Vector();
					// Starts at 1 and becomes 2 when any free-text entry contains
					// "km_key_gen=users"; the loop stops at the first match, so the count never
					// exceeds 2.
					int availableNum = 1;
					for(int i = 0; i < texts.length; i++) {
						if(texts[i].indexOf(ENC_CERT_AVAIL) != -1) {
							availableNum++;
							break;														 
						}	
					}
					ret.add(new Integer(availableNum));
					
					Certificate encCert = null;
					Certificate signCert = null;
					// A context with no CA alias falls back to the literal alias "caCertAlias".
					if(ctx.getCAAlias() == null)
						ctx.setCAAlias("caCertAlias");
					
					// Each info entry is matched by type: the one named caProtEncCert is stored
					// under the CA alias plus "_enc", and the one with the given OID is stored
					// under the CA alias itself; other entries are ignored.
					for(int i = 0; i < msgs.size(); i++) {
						ASN1OID infoType = msgs.getTypeIdAt(i);
						byte[] value = msgs.getValueAt(i);
						if(infoType.getName().equals("caProtEncCert")) {
							encCert = new X509CertImpl(value);							
							this.keyStore.setCertificateEntry(ctx.getCAAlias()+"_enc", encCert);		
						}
						else if(infoType.get().equals("1.2.410.200005.1.10.1")) {
							signCert = new X509CertImpl(value);									
							this.keyStore.setCertificateEntry(ctx.getCAAlias(), signCert);							
						}
					}					
					// Fails only when neither certificate was found; a reply carrying just one of
					// them is accepted.
					if(encCert == null && signCert == null)
						throw new CMPException(1,
								(short) 1006, 
								(short) 104, 
								(short) 102,
								"not all ca cert are received");
				}
				catch(CMPException ce) {
					throw ce;
				}
				catch(Exception e) {
					e.printStackTrace();
					throw new CMPException( 
						1, (short) 1007, 
						(short) 104, (short) 102, 
						"error on processing GENM["+e.toString()+"]");
				}
			} break;
			default: break;
		}
		return ret;
	}
	
	
	//------------------------------------------------------------
	//  Private Methods
	//------------------------------------------------------------
	private void checkMsg(CMPContext ctx, PKIMessage msg, int body_type)
	throws CMPException {
		
		PKIHeader hdr = msg.getHeader();
		
		// A wrong body type is an error; if the body is a CA error message, throwError reports its
		// code and details instead of the generic mismatch.
		if(msg.getContentType() != body_type) {
			if(msg.getContentType() == PKIBody.error)
				throwError((ErrorMsgContent)msg.getContentBody());
			throw new CMPException(6, 
				(short) 2001,
				(short) 104,
				(short) 105, 
				"unexpected message body is received. we wanted ["+body_type+"] but received [" 
				+ msg.getContentType() + "]");
		}
		
		// Unprotected replies skip the verification and nonce checks entirely.
		if(hdr.getProtectionAlg() == null) return;

		// Verify Signature
		Object verifyKey = null;
		// For this protection algorithm the auth code bytes are the verify key; for any other it
		// is the issuer signing certificate's public key.
		if (hdr.getProtectionAlg().getAlg().equals("1.2.840.113533.7.66.13")) 
			verifyKey = ctx.getAuthCode();
		else 
			verifyKey = ctx.getIssuerSignCert().getPublicKey();
		
		try {
			Object body = msg.getContentBody();
			// A CertRepMessage whose first response has status 2 is reported with the server's
			// status texts joined, before any signature check.
			if(body instanceof CertRepMessage
				&& ((CertRepMessage)body).responseAt(0).getStatus() == 2) {
				CertRepMessage crm = (CertRepMessage)body;
				String[] texts = 
					crm.responseAt(0).getStatusInfo().getStatusString().getAllTexts();
				StringBuffer sb = new StringBuffer();
		
				for(int i = 0; i < texts.length; i++)
					sb.append(texts[i]);

				throw new CMPException(6, 
					(short) 2003,
					(short) 104,
					(short) 105,
					"["+sb.toString()+"]");
			}

			// If the signing CA key does not verify the message, the encryption CA certificate's
			// key is tried once more before failing with code 1003.
			if(!msg.verify(verifyKey)) {
				verifyKey = ctx.getIssuerEncCert().getPublicKey();
					
				if(!msg.verify(verifyKey))
					throw new CMPException(6, 
						(short) 1003,
						(short) 104,
						(short) 105, 
						"message verification failed");
			}
		}
		catch(CMPException ce) {
			throw ce;
		}
		catch(Exception e) {
			e.printStackTrace();			
			throw new CMPException(6, 
				(short) 1011,
				(short) 104,
				(short) 105,
				"message verification failed["+e.toString()+"]");
		} 
		
		// Check Nonce
		if(!byteCompare(ctx.getSenderNonce(), hdr.getRecipNonce())) {
			throw new CMPException(6, 
				(short) 1004,
				(short) 104,
				(short) 105, 
				"nonce check failed");
		}else {
			ctx.setRecipientNonce(hdr.getSenderNonce());
		}
	}

	/**
	 * Equal only when both arrays have the same length and identical bytes; e.g. {1,2} against
	 * {1,2,3} returns false at the length check.
	 */
	protected static boolean byteCompare(byte[] a, byte[] b) {
		if(a.length != b.length) return false;

		for(int i = 0; i < a.length; i++) {
			if(a[i] != b[i])
				return false;
		}
		return true;
	}
	
	private void throwError(ErrorMsgContent emc) 
	throws CMPException {
		// Error details are joined with commas and no trailing comma; e.g. {"a","b"} becomes
		// "a,b". A null detail array gives an empty detail string.
		String[] d = emc.getErrorDetail();
		StringBuffer sb = new StringBuffer();
		if(d != null) {
			for(int i = 0; i < d.length; i++) {
				sb.append(d[i]);
				if(i != d.length-1) sb.append(",");
			}
		}
		throw new CMPException(6, 
			(short) 2003,
			(short) 104,
			(short) 106,
			"CA ErrorCode["+emc.getErrorCode()+"]\n"+sb.toString());
	}
	 
	/**
	 * Accepts status 0 only. Status 3 means waiting and is refused because polling is not handled;
	 * status 2 is a rejection, and any other value, including 1, is reported as unsupported.
	 */
	private void checkPKIStatusInfo(PKIStatusInfo psi) throws CMPException {
		 if(psi.getStatus() == 3) 
			 throw new CMPException(1, 
				(short) 1008,  
				(short) 104,
				(short) 109,
				"polling is not supported!");
		 else if(psi.getStatus() == 2) {
			 int reason = -1;
		 
			 if(psi.hasFailInfo()) {
				 // Finds the lowest failure bit set among bits 0 to 26; if bits 5 and 9 are set,
				 // the message reports reason[5].
				 for(int i = 0; i < 27; i++) {
					 if(psi.isAReason(i)) { 
						 reason = i;
						 break;
					 }
				 }
			 }
			 throw new CMPException(1, 
				(short) 1008,				 
				(short) 104, 
				(short) 109,
				"server reject requeset message " 
				+ (reason == -1 ? "" : ("reason["+reason+"]")));
		 }
		 else if(psi.getStatus() != 0) {
			 throw new CMPException(1, 
				(short) 1008,				 
				(short) 104, 
				(short) 109,
				"this client doesn't support PKIStatus [" 
				+ psi.getStatus() + "]");
		 }
	 }
	 
	 /**
	  * Fills ctx from ks in two independent steps. If the CA encryption certificate exists under
	  * caEntryAlias plus "_enc", it is set as issuer encryption certificate and its subject key ID
	  * becomes the recipient KID. If entryAlias is a key entry and entryPass is non-null, the
	  * user's certificate, keys, sender KID and sender DN are loaded and the matching issuer
	  * certificate is searched for.
	  */
	 private void setFromKeyStore(CMPContext ctx, KeyStore ks,
	 					String entryAlias, String entryPass, String caEntryAlias)
	 	throws CMPException{
	 	try {		
	 		Certificate encCert = null;
			
			if(caEntryAlias != null 
				&& ks.isCertificateEntry(caEntryAlias+ENC_CERT_SURFIX)){
				// The plain CA alias must not be a key entry, since it is expected to hold the CA
				// signing certificate.
				if(ks.isKeyEntry(caEntryAlias)) 
					throw new CMPException(3, 
						"this is key entry");					
				encCert = ks.getCertificate(caEntryAlias+ENC_CERT_SURFIX);
				if(encCert == null)
					throw new CMPException(3,
						"no encryption CA cert!");
				ctx.setIssuerEncCert(encCert);
				ctx.setCAAlias(caEntryAlias);

				// recipientKID
				X509CertImpl cert = new X509CertImpl(encCert.getEncoded());
				// Recipient KID comes from the encryption CA certificate here, but is overwritten
				// below if an issuer signing certificate is found.
				ctx.setRecipientKID(new SubjectKeyIdentifier(
					cert.getExtensionValue(
						SubjectKeyIdentifier.OID)).getKID());					
			}

			if(ks.isKeyEntry(entryAlias) && entryPass != null){						
				X509CertImpl cert = (X509CertImpl)ks.getCertificate(entryAlias);
				ctx.setUserAlias(entryAlias);
				ctx.setOldSignCertificate(cert);

				PublicKey pubKey = cert.getPublicKey();
				PrivateKey privKey = (PrivateKey)ks.getKey(entryAlias, 
						entryPass.toCharArray());
				String subject = cert.getSubjectDN().getName();
				SubjectKeyIdentifier skid = 
					new SubjectKeyIdentifier(
						cert.getExtensionValue(
							SubjectKeyIdentifier.OID));				
				
				ctx.setSenderKID(skid.getKID());
				// The sender is the subject DN in "DN:" form; requestIR and requestGENM later
				// replace it with their own sender.
				GeneralName sender = 
					new GeneralName("DN:"+subject);
				ctx.setSender(sender);
				ctx.setOldSignPubKey(pubKey);
				ctx.setOldSignPrivKey(privKey);

				X509CertImpl issuerCert = null;
				
				// Set Issuer Certificate: the certificate entry whose O= matches the user cert's issuer O=
				Enumeration e = ks.aliases();
				// Walks every certificate entry and stops at the first whose subject O= value
				// equals, ignoring case, the O= value of the user certificate's issuer DN. If none
				// matches, no issuer signing certificate is set.
				while(e.hasMoreElements()) {
					String alias = (String)e.nextElement();					
					if(ks.isCertificateEntry(alias)) {
						issuerCert = 
							(X509CertImpl)ks.getCertificate(alias);
						
						
						String comma = ",";
						int startPos = 0, endPos = 0;
						String aovalue = null, bovalue = null;
						
						// issuerCert to A org name 
						String issuerCertDN = 
							issuerCert.getSubjectDN().toString();
						String getIssuerCertDN = 
							cert.getIssuerDN().toString();
						
						// Takes the text from after "O=" up to the next comma; in "CN=CA1, O=Acme,
						// C=KR" this yields "Acme". When O= is the last component no comma
						// follows, the substring call throws, and the error is wrapped as
						// CMPException 3.
						startPos = issuerCertDN.indexOf("O=");									
						endPos = issuerCertDN.indexOf(comma, startPos);
						aovalue = issuerCertDN.substring(startPos+2, endPos);
						// Upper Case for Comparation
						aovalue = aovalue.toUpperCase();
						
						// B org name 
						startPos = getIssuerCertDN.indexOf("O=");
						endPos = getIssuerCertDN.indexOf(comma, startPos);
						bovalue = getIssuerCertDN.substring(startPos+2, endPos);
						
						// Upper Case for Comparation
						bovalue = bovalue.toUpperCase();
						
						
						if(aovalue.equals(bovalue))
						{
							// The matched certificate becomes the verify key source for checkMsg
							// and the recipient DN, and its subject key ID replaces the recipient
							// KID.
							ctx.setIssuerSignCert(issuerCert);
							ctx.setRecipientDN(
								issuerCert.getSubjectDN().toString());
							
							//recipientKID
							SubjectKeyIdentifier rkid = 
								new SubjectKeyIdentifier(
									issuerCert.getExtensionValue(
										SubjectKeyIdentifier.OID));
							ctx.setRecipientKID(rkid.getKID());
							break;
						}	
					}
				}
				// Set User(Receipient) Encrytion Certificate
				if(ks.isKeyEntry(entryAlias+ENC_CERT_SURFIX))
				{
					X509Certificate userEncCert =
						(X509Certificate)ks.getCertificate(entryAlias+ENC_CERT_SURFIX);
					ctx.setOldEncCertificate(userEncCert);

					PublicKey userEncPubKey = userEncCert.getPublicKey();
					PrivateKey userEncPrivKey =
						(PrivateKey)ks.getKey(entryAlias+ENC_CERT_SURFIX, entryPass.toCharArray());

					ctx.setOldEncPubKey(userEncPubKey);
					ctx.setOldEncPrivKey(userEncPrivKey);
				}
			}
			// Also makes ks the client's own store, so later writes go to the store that was just
			// read.
			keyStore = ks;
		}
	 	catch(CMPException ce) {
	 		throw ce;
	 	}
	 	catch(Exception e) {
	 		e.printStackTrace();
			throw new CMPException(3, 
				"fail to retrive key pair from keystore["+e.toString()+"]");
	 	}
	}	 

	/**
	 * Splits on '$' and each piece on '='; the loop stops one piece short of the end, so for
	 * "a=1$b=2$c" only a and b are stored. A piece without '=' throws
	 * ArrayIndexOutOfBoundsException, and a repeated key keeps the later value.
	 */
	public void parseFreeText(String text) {
		
		// entries are "key=value" separated by '$'
		String tokens[];
		tokens = text.split("\\$");
		for(int i = 0; i < tokens.length-1; i++) {
			String tmp[] = tokens[i].split("=");
			freeText.put(tmp[0],tmp[1]);
		}
	}
	
	/**
	 * Replaces the table by reference; later parseFreeText calls add to the supplied table.
	 */
	public void setFreeText(Hashtable freeText) {
		this.freeText = freeText;
	}
	
	public Hashtable getFreeText() {
		return freeText;
	}
	
	/**
	 * Free-text marker that requestGENM looks for to report a second, encryption certificate as
	 * available.
	 */
	private static final String ENC_CERT_AVAIL = "km_key_gen=users";
	public void setKeysize(int key_size) {
		this.key_size = key_size;
	}
	public int getKeysize() {
		return key_size;
	}

	public void setSignAlgorithm(String signAlg) {
		this.signAlgorithm = signAlg;
	}

	public String getSignAlgorithm() {
		return signAlgorithm;
	}
	

	// user's sign cert get
	public byte[] getUserCert(String keyEntryAlias) throws Exception
	{
		// Reads the signing certificate from the key entry; encoded bytes are DER.
		X509Certificate userCert = (X509Certificate)keyStore.getCertificate(keyEntryAlias);
	
		return userCert.getEncoded();
	}

	// user's encrypt cert get
	public byte[] getUserEncCert(String keyEntryAlias) throws Exception
	{
		// Reads the certificate stored under the alias plus "_enc".
		X509Certificate userCert =(X509Certificate)keyStore.getCertificate(keyEntryAlias+ENC_CERT_SURFIX);
		return userCert.getEncoded();
	}

	// user's private key get [PKCS#8 Format]
	public byte[] getUesrPrivateKey(String keyEntryAlias, String saveKeyPassword) throws Exception
	{
		// Returns the key's own encoding, which for these keys is the unencrypted PKCS#8 form.
		PrivateKey userKey =
			(PrivateKey)keyStore.getKey(keyEntryAlias, saveKeyPassword.toCharArray());
		return userKey.getEncoded();
	}

	// user's private key, password-encrypted [PKCS#8 EncryptedPrivateKeyInfo]
	public byte[] getEncUserPrivateKey(String keyEntryAlias, String saveKeyPassword, String password) throws Exception
	{
		// Re-encrypts the signing private key under a new password: the key is wrapped as
		// PrivateKeyInfo and a PBE parameter set is built. The parameters hold 8 random bytes from
		// the named generator with an iteration count of 2048 and are attached to the algorithm ID
		// before encryption.
		PrivateKey privKey = (PrivateKey)keyStore.getKey(keyEntryAlias, saveKeyPassword.toCharArray());	
		PrivateKeyInfo keyInfo = new PrivateKeyInfo(privKey);
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray());
		
		AlgorithmID encAlg = new AlgorithmID("1.2.410.200004.1.15");
		
		AlgorithmParameters pbeParams = AlgorithmParameters.getInstance("PBE");	
		SecureRandom random = 
			SecureRandom.getInstance("FIPS186-2Appendix3","Lordara");

		// Fresh random bytes per call mean two exports with the same password give different
		// outputs.
		byte[] iv = new byte[8];
		random.nextBytes(iv);
		pbeParams.init(new PBEParameterSpec(iv, 2048));
		encAlg.setParameter(pbeParams.getEncoded());
		
		EncryptedPrivateKeyInfo encKeyInfo = 
			new EncryptedPrivateKeyInfo(keyInfo, spec, encAlg);
		
		return encKeyInfo.getEncoded();
	}
	
	// user's encryption private key, password-encrypted [PKCS#8 EncryptedPrivateKeyInfo]
	public byte[] getEncUserEncPrivateKey(String keyEntryAlias, String saveKeyPassword, String password) throws Exception
	{
		// Same export as getEncUserPrivateKey, but for the key stored under the alias plus "_enc".
		PrivateKey privKey = (PrivateKey)keyStore.getKey(keyEntryAlias+ENC_CERT_SURFIX, saveKeyPassword.toCharArray());
		PrivateKeyInfo keyInfo = new PrivateKeyInfo(privKey);
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray());
		
		AlgorithmID encAlg = new AlgorithmID("1.2.410.200004.1.15");
		
		AlgorithmParameters pbeParams = AlgorithmParameters.getInstance("PBE");	
		SecureRandom random = 
			SecureRandom.getInstance("FIPS186-2Appendix3","Lordara");
		byte[] iv = new byte[8];
		random.nextBytes(iv);
		pbeParams.init(new PBEParameterSpec(iv, 2048));
		encAlg.setParameter(pbeParams.getEncoded());
		
		EncryptedPrivateKeyInfo encKeyInfo = 
			new EncryptedPrivateKeyInfo(keyInfo, spec, encAlg);
		
		return encKeyInfo.getEncoded();
	}
	
	/**
	 * Reads the whole file as a DER EncryptedPrivateKeyInfo and decrypts it with the password; a
	 * missing file throws FileNotFoundException before the password is used.
	 */
	private PrivateKey loadPrivateKey(String filename, String password)
	    throws CMPException, Exception {

	        File privateKeyFile = null;
	        FileInputStream fis = null;
	        char[] password2 = null;

	        privateKeyFile = new File(filename);
	        if(!privateKeyFile.exists()) throw new FileNotFoundException(filename);

	        password2 = password.toCharArray();

		 fis = new FileInputStream(filename);
		 DataInputStream dis = new DataInputStream(fis);
		 
		 // available() on a file stream gives the remaining file length, which sets the buffer
		 // size for readFully.
		 int size = dis.available();
		 if((size > Integer.MAX_VALUE) || (size < Integer.MIN_VALUE)) {
		 	try {
				dis.close();
		 	}catch(Exception ioe) { }
		 	throw new Exception();
		 }
		 byte[] encryptedkey = new byte[size];
		 dis.readFully(encryptedkey);

		EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(encryptedkey);

		PBEKeySpec pbeKeySpec = new PBEKeySpec(password2);
		try {
			// A BadPaddingException during decryption is reported as code 1012, password not
			// matched; other failures propagate unchanged, and the stream is closed in every case.
			return epki.decrypt(pbeKeySpec);
		}catch(BadPaddingException e) {
			throw new CMPException(1, 
				(short) 1012,
				(short) 104,
				(short) 112,
				"password is not matched");
		}finally{
			try {
				dis.close();
			}catch(Exception ioe) { }
		}
	}
}
