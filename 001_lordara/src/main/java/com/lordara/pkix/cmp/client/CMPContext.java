/*
 * Holds the state a CMP client carries across a protocol exchange: PKIHeader fields (sender and
 * recipient names, key IDs, nonces, protection algorithm, transaction ID), the current, old, RA
 * and issuer keys and certificates, the CA certificate list, certificate request IDs and client
 * options. Almost every member is a get/set pair that stores or returns the reference as given,
 * with no copying or checks. Only genSenderNonce and genTransactionID create data, filling a
 * buffer from the one SecureRandom the instance owns. The EVID methods convert between DER bytes
 * and an EVID object. No method is synchronized.
 */
package com.lordara.pkix.cmp.client;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.EVID;
import com.lordara.asn1.useful.GeneralName;
import com.lordara.pkix.cmp.PKIHeader;
import com.lordara.pkix.cmp.client.util.URI;
import com.lordara.x509.Certificates;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Hashtable;

/**
 *
 *  CMP Client Protocol Handler Context.
 */

public class CMPContext
{
	
    public static final String KEY_SIZE             = "key_size";
    public static final String PASSWD_LEN           = "passwd_len";
    public static final String PASSWD_NUM_LEN       = "passwd_num_len";
					
    public static final String KEY_UPDATE_DAY       = "key_update_day";
    public static final String ALLOW_SUSPEND		= "allow_suspend";

    public static final String DIR_SERVER_ADDR		= "dir_server_addr";

 
    /**
     * version
     */
    private int version;

    /**
     * URI
     */
    private URI uri;

    /**
     * # of requestCert/keyUpdate
     */
    private int requestCertNum;

    /**
     * PKIHeader
     */
    // +---- PKIHeader ----+
    // + pvno              +
    // + sender      *     +
    // + recipient   *     +
    // + messageTime       +
    // + protectionAlg     +
    // + senderKID         +
    // + recipKID          +
    // + transactionID     +
    // + senderNonce       +
    // + recipNonce        +
    // + freeText          +
    // + generalInfo       +
    // +-------------------+
    private GeneralName sender     = new GeneralName();
    /**
     * Null by default, like recipientKID, and set only through setSenderKID.
     */
    private byte[]      senderKID = null;
    /**
     * Stays null until genSenderNonce first runs, so getSenderNonce returns null before that.
     */
    private byte[]      senderNonce;
    private GeneralName recipient  = new GeneralName();
    private byte[]      recipientKID     = null;
    /**
     * Set only from outside through setRecipientNonce; this class never generates it.
     */
    private byte[]      recipientNonce;
    private AlgorithmID protectionAlgID;
    /**
     * Null until genTransactionID runs; that method reuses this same array on later calls.
     */
    private byte[]      transactionID;

    /**
     * Held as the caller's array; setAuthCode and getAuthCode neither copy nor check it.
     */
    private byte[]		authCode;


    private String      userAlias;  // unique (DN)
    // KeyMaterial 
    private PublicKey   signPubKey;
    private PrivateKey  signPrivKey;
    private Certificate signCertificate;
    
    private PublicKey   encPubKey;
    private PrivateKey  encPrivKey;
    private Certificate encCertificate;

    /**
     * Kept apart from the current key fields; no method here moves values between current and old,
     * so callers must fill these themselves.
     */
    private PublicKey oldSignPubKey;
    private PrivateKey  oldSignPrivKey;
    private Certificate oldSignCertificate;
    
    private PublicKey   oldEncPubKey;
    private PrivateKey  oldEncPrivKey;
    private Certificate oldEncCertificate;

    /**
     * Stored and returned as given; nothing in this class checks that raPrivKey matches this
     * certificate.
     */
    private Certificate raCertificate;
    private PrivateKey  raPrivKey;
    private String      caAlias;  // unique (DN)
    /**
     * Null until setCACertificates is called; nOfCACerts and getCACertAt both read through this
     * reference.
     */
    private Certificates  caCertificates;

    // issuer
    private Certificate issuerSignCert;
    private Certificate issuerEncCert;

    private int  signCertReqID;
    private int  encCertReqID;

    private String idn;  // unique (for GEN)
    

    /**
     * One generator per context, shared by genSenderNonce and genTransactionID.
     */
    private SecureRandom secureRandom = new SecureRandom();

    private int genmType;
    

    /**
     * Starts as an empty table, so getFreeText returns non-null unless setFreeText was given null.
     */
    private Hashtable freeText = new Hashtable();
	/**
	 * The sign key size on the client-side.
	 */
	private int keysize = -1;
	private String signAlgorithm = "";

    private int signPopMode = 1;
    private EVID evid = null;


    /**
     * Delegates with PKIHeader.CMP2000, so a context built without arguments uses that protocol
     * version.
     */
    public CMPContext()
    {
        this(PKIHeader.CMP2000);
    }

    /**
     * The version is fixed here, as no setter exists; every field without a declared initialiser
     * starts as null or 0, for example the request IDs, requestCertNum and genmType.
     */
    public CMPContext(int version)
    {
        this.version = version;
    }

    public int getVersion()
    {
        return this.version;
    }

    public void setURI(URI uri)
    {
        this.uri = uri;
    }

    public URI getURI()
    {
        return this.uri;
    }

    public void setRequestCertNum(int num)
    {
        this.requestCertNum = num;
    }

    public int getRequestCertNum()
    {
        return this.requestCertNum;
    }		
    
    // Sender
    public void setSender(GeneralName sender)
    {
        // Stores the caller's object itself, so later setSender(int, String) and setSenderDN calls
        // write into that shared object; passing null makes those two methods throw
        // NullPointerException.
        this.sender = null;
        this.sender = sender;
    }

    public void setSender(int tag, String data)
    {
        // Calls set on the current sender object without replacing the reference, so getSender
        // still returns the same instance afterwards.
        sender.set(tag, data);
    }
    /**
     * Same effect as setSender(4, dn) on the current sender object.
     */
    public void setSenderDN(String dn)
    {
        // tag 4: directoryName
        sender.set(4, dn);
    }

    public GeneralName getSender()
    {
        return this.sender;
    }

    public void setSenderKID(byte[] kid)
    { this.senderKID = kid; }
    public byte[] getSenderKID()
    { return this.senderKID; }

    public byte[] getSenderNonce()
    {
        return this.senderNonce;
    }
    public byte[] genSenderNonce()
    {
        // The 128-byte buffer is allocated only on the first call; each later call refills that
        // same array and returns it, so an array returned earlier, and getSenderNonce, both show
        // the newest nonce.
        if (senderNonce == null) senderNonce = new byte[128];

        secureRandom.nextBytes(senderNonce);
        return senderNonce;
    }

    // Recipient
    public void setRecipient(GeneralName recipient)
    {
        // As with setSender, the given object is kept as it is, and later setRecipient(int,
        // String) or setRecipientDN calls write into it.
        this.recipient = null;
        this.recipient = recipient;
    }
    public void setRecipient(int tag, String data)
    {
        recipient.set(tag, data);
    }
    public void setRecipientDN(String dn)
    {
        // tag 4: directoryName
        recipient.set(4, dn);
    }

    public GeneralName getRecipient()
    {
        return this.recipient;
    }

    public void setRecipientKID(byte[] kid) 
    { this.recipientKID = kid; }
    public byte[] getRecipientKID()
    { return this.recipientKID; }
    
    public void setRecipientNonce(byte[] nonce)
    {
        this.recipientNonce = nonce;
    }
    public byte[] getRecipientNonce()
    {
        return this.recipientNonce;
    }

    public void setAuthCode(byte[] ac)
    {
        this.authCode = ac;
    }
    public byte[] getAuthCode()
    {
        return this.authCode;
    }

    public void setCACertificates(Certificates caCerts)
    {
        this.caCertificates = caCerts;
    }

    public Certificates getCACertificates()
    {
        return this.caCertificates;
    }

    /**
     * caCertificates starts null, so this throws NullPointerException until setCACertificates has
     * stored a list.
     */
    public int nOfCACerts()
    {
        return this.caCertificates.size();
    }

    /**
     * Valid indices run from 0 to nOfCACerts() - 1; the lookup is passed to
     * Certificates.elementAt.
     */
    public Certificate getCACertAt(int i)
    {
        return this.caCertificates.elementAt(i);
    }
    
    public void setSignCertificate(Certificate signCertificate)
    {
        this.signCertificate = signCertificate;
    }
    public Certificate getSignCertificate()
    {
        return this.signCertificate;
    }

    public void setEncCertificate(Certificate encCertificate)
    {
        this.encCertificate = encCertificate;
    }
    public Certificate getEncCertificate()
    {
        return this.encCertificate;
    }

    public void setOldSignCertificate(Certificate c)
    {
        this.oldSignCertificate = c;
    }
    public Certificate getOldSignCertificate()
    {
        return this.oldSignCertificate;
    }

    public void setOldEncCertificate(Certificate c)
    {
        this.oldEncCertificate = c;
    }
    public Certificate getOldEncCertificate()
    {
        return this.oldEncCertificate;
    }

    public void setRACertificate(Certificate raCertificate)
    {
        this.raCertificate = raCertificate;
    }

    public Certificate getRACertificate()
    {
        return this.raCertificate;
    }

    public void setRAPrivKey(PrivateKey raPrivKey)
    {
        this.raPrivKey = raPrivKey;
    }

    public PrivateKey getRAPrivKey()
    {
        return this.raPrivKey;
    }

    public PublicKey getSignPubKey()
    {
        return this.signPubKey;
    }
    public void setSignPubKey(PublicKey signPubKey)
    {
        this.signPubKey = signPubKey;
    }

    public PrivateKey getSignPrivKey()
    {
        return this.signPrivKey;
    }
    public void setSignPrivKey(PrivateKey signPrivKey)
    {
        this.signPrivKey = signPrivKey;
    }

    public PublicKey getEncPubKey()
    {
        return this.encPubKey;
    }
    public void setEncPubKey(PublicKey encPubKey)
    {
        this.encPubKey = encPubKey;
    }

    public PrivateKey getEncPrivKey()
    {
        return this.encPrivKey;
    }
    public void setEncPrivKey(PrivateKey encPrivKey)
    {
        this.encPrivKey = encPrivKey;
    }

    public PublicKey getOldSignPubKey()
    {
        return this.oldSignPubKey;
    }
    public void setOldSignPubKey(PublicKey oldSignPubKey)
    {
        this.oldSignPubKey = oldSignPubKey;
    }

    public PrivateKey getOldSignPrivKey()
    {
        return this.oldSignPrivKey;
    }
    public void setOldSignPrivKey(PrivateKey oldSignPrivKey)
    {
        this.oldSignPrivKey = oldSignPrivKey;
    }

    public PublicKey getOldEncPubKey()
    {
        return this.oldEncPubKey;
    }
    public void setOldEncPubKey(PublicKey oldEncPubKey)
    {
        this.oldEncPubKey = oldEncPubKey;
    }

    public PrivateKey getOldEncPrivKey()
    {
        return this.oldEncPrivKey;
    }
    public void setOldEncPrivKey(PrivateKey oldEncPrivKey)
    {
        this.oldEncPrivKey = oldEncPrivKey;
    }

    // transactionID
    public byte[] genTransactionID()
    {
        // A 16-byte buffer is created once and refilled on every call, so each call starts a new
        // transaction ID in the same array that getTransactionID returns; callers must copy it to
        // keep an earlier ID.
        if (transactionID == null) transactionID = new byte[16];
        secureRandom.nextBytes(transactionID);
        return transactionID;
    }

    public byte[] getTransactionID()
    {
        // Null until genTransactionID has run at least once.
        return this.transactionID;
    }

    public int getSignCertReqID()
    {
        // Returns 0 until setSignCertReqID is called, because the field has no initialiser.
        return this.signCertReqID;
    }
    public void setSignCertReqID(int reqID)
    {
        this.signCertReqID = reqID;
    }
    
    public int getEncCertReqID()
    {
        return this.encCertReqID;
    }
    public void setEncCertReqID(int reqID)
    {
        this.encCertReqID = reqID;
    }


    public void setProtectionAlgID(AlgorithmID alg)
    {
        this.protectionAlgID = alg;
    }
    public AlgorithmID getProtectionAlgID()
    {
        return this.protectionAlgID;
    }

    public Certificate getIssuerSignCert()
    {
        return this.issuerSignCert;
    }

    public void setIssuerSignCert(Certificate c)
    {
        this.issuerSignCert = c;
    }

    public Certificate getIssuerEncCert()
    {
        return this.issuerEncCert;
    }
    public void setIssuerEncCert(Certificate c)
    {
        this.issuerEncCert = c;
    }

    public int getGENMType()
    {
        return this.genmType;
    }

    public void setGENMType(int type)
    {
        this.genmType = type;
    }
    
    public String getUserAlias()
    {
        return this.userAlias;
    }
    public void setUserAlias(String alias)
    {
        this.userAlias = alias;
    }

    public String getCAAlias()
    {
        return this.caAlias;
    }
    public void setCAAlias(String alias)
    {
        this.caAlias = alias;
    }

    public String getIdn()
    {
        return this.idn;
    }
    public void setIdn(String idn)
    {
        this.idn = idn;
    }

    public void setFreeText(Hashtable freeText)
    {
        // Replaces the default empty table with the caller's own table, not a copy.
        this.freeText = freeText;
    }

    public Hashtable getFreeText()
    {
        return this.freeText;
    }

	/**
	 * Sets the key size that a user wishes to use.
	 */
	public void setKeysize(int keysize)
	{
		this.keysize = keysize;
	}

	/**
	 * Gets the key size that a user wishes to use.
	 */
	public int getKeysize()
	{
		return keysize;
	}

	/**
	 * Sets sign algorithm
	 */
	public void setSignAlgorithm(String alg)
	{
		this.signAlgorithm = alg;
	}
	
	/**
	 * Gets sign algorithm
	 */
	public String getSignAlgorithm()
	{
		return this.signAlgorithm;
	}
    
    /**
     * Sets sign Pop Mode
     */
	public void setSignPopMode(int mode)
	{
        signPopMode = mode;
	}

	/**
	 * Gets sign Pop Mode
	 */
	public int getSignPopMode()
	{
		return signPopMode;
	}

    public void setEVID( byte[] evidBytes ) throws ASN1Exception
    {
        // The bytes are decoded into a fresh EVID before assignment, so if DER decoding throws
        // ASN1Exception the EVID held before is kept unchanged.
        EVID evid = new EVID();
        evid.decode( new DERDecoder(evidBytes) );
        this.evid = evid;
    }
    public void setEVID( EVID evid )
    {
        this.evid = evid;
    }

    public EVID getEVID() { return this.evid; }

    /**
     * Returns null both when no EVID is set and when getEncoded throws; the exception is only
     * printed to standard error, so callers cannot tell the two cases apart.
     */
    public byte[] getEVIDBytes() { 
        try {
            // Checking for null first means a missing EVID returns null without calling
            // getEncoded.
            if(this.evid==null) return null;
            return evid.getEncoded();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
