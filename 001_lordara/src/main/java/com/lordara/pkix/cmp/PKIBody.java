package com.lordara.pkix.cmp;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.ASN1Object;
import com.lordara.pki.pkcs10.CertificationRequest;
import com.lordara.pkix.cmp.crmf.CertReqMessages;
import com.lordara.x509.CRLs;
import com.lordara.x509.X509CertImpl;

import java.security.cert.X509Certificate;

/**
 * Represents the following ASN.1 structure
 * <pre>
 * PKIBody ::= CHOICE {
 *              ir       [0]  CertReqMessages,          -- Initialization Request
 *              ip       [1]  CertRepMessage,           -- Initialization Response
 *              cr       [2]  CertReqMessages,          -- Certification Request
 *              cp       [3]  CertRepMessage,           -- Certification Response
 *              p10cr    [4]  CertificationRequest,     -- imported from [PKCS10]
 *              popdecc  [5]  POPODecKeyChallContent,   -- pop Challenge
 *              popdecr  [6]  POPODecKeyRespContent,    -- pop Response
 *              kur      [7]  CertReqMessages,          -- Key Update Request
 *              kup      [8]  CertRepMessage,           -- Key Update Response
 *              krr      [9]  CertReqMessages,          -- Key Recovery Request
 *              krp      [10] KeyRecRepContent,         -- Key Recovery Response
 *              rr       [11] RevReqContent,            -- Revocation Request
 *              rp       [12] RevRepContent,            -- Revocation Response
 *              ccr      [13] CertReqMessages,          -- Cross-Cert Request
 *              ccp      [14] CertRepMessage,           -- Cross-Cert Response
 *              ckuann   [15] CAKeyUpdAnnContent,       -- CA Key Update Ann.
 *              cann     [16] CertAnnContent,           -- Certificate Ann.
 *              rann     [17] RevAnnContent,            -- Revocation Ann.
 *              crlann   [18] CRLAnnContent,            -- CRL Announcement
 *              pkiconf  [19] PKIConfirmContent,        -- Confirmation
 *              nested   [20] NestedMessageContent,     -- Nested Message
 *              genm     [21] GenMsgContent,            -- General Message
 *              genp     [22] GenRepContent,            -- General Response
 *              error    [23] ErrorMsgContent,          -- Error Message
 *              certConf [24] CertConfirmContent,       -- Certificate confirm
 *              pollReq  [25] PollReqContent,           -- Polling request
 *              pollRep  [26] PollRepContent            -- Polling response
 *        }
 * </PRE>
 */
public class PKIBody extends ASN1Object
{
	/**
	 * Only the field for the alternative named by selected is meaningful; fields set by earlier
	 * setContent or decode calls are kept, so several may be non-null at once.
	 */
	private CertReqMessages      crms;   //0, 2, 7, 9, 13
	private CertRepMessage       crpm;   //1, 3, 8, 14
	private CertificationRequest pkcs10; //4 
	private POPODecKeyChallContent _popdecc; // 5
	private POPODecKeyRespContent _popdecr;  // 6
	private KeyRecRepContent _krp;       //10
	private RevReqContent _rr;           //11
	private RevRepContent _rp;           //12
	private CAKeyUpdAnnContent _ckuann;  //15
	private X509Certificate  _crtann;     //16
	private RevAnnContent _revann;       //17
	/**
	 * Starts non-null because decode clears and refills this instance instead of allocating one;
	 * setContent(crlann, null) would break that.
	 */
	private CRLs _crlann = new CRLs();  //18
	private byte[]         _nested;       //20
	/**
	 * One field serves both genm and genp, so the tag in selected alone tells a request from a
	 * response.
	 */
	private GeneralMessage _genm;        // 21 or 22 
	private ErrorMsgContent _error;      //23
	private CertConfirmContent _certconf; //24
	private PollReqContent _pollReq;     //25
	private PollRepContent _pollRep;     //26
	/* 0 */
	static final public int ir = 0;
	static final public int ip = 1;
	static final public int cr = 2;
	static final public int cp = 3;
	static final public int p10cr = 4;
	static final public int popdecc = 5;

	static final public int popdecr = 6;
	static final public int kur = 7;
	static final public int kup = 8;
	static final public int krr = 9;
	static final public int krp = 10;
	static final public int rr = 11;
	
	/* 12 */
	static final public int rp   = 12;
	static final public int ccr  = 13;
	static final public int ccp  = 14;
	static final public int ckuann = 15;
	static final public int cann = 16;
	static final public int rann = 17;
	static final public int crlann  = 18;

	static final public int pkiconf = 19;

	/**
	 * Same tag number as pkiconf.
	 */
	static final public int conf = 19;

	static final public int nested = 20;
	/* 21 */
	static final public int genm = 21;
	static final public int genp = 22;
	static final public int error = 23;
	static final public int certConf = 24;
	static final public int pollReq = 25;
	static final public int pollRep = 26;
	
	/**
	 * -1 means no alternative chosen yet; encode rejects it through its default branch and
	 * getContentBody returns null.
	 */
	private int selected = -1;

	/* return the tag number of the corresponding body 
	 * valid values:
	 * ir, ip, cr, cp, p10cr,  popdecc, popdecr, 
	 * kur, kup, krr, krp, rr, rp, ccr, ccp, ckuann, 
	 * cann, rann, crlann, conf, nested, genm, genp, error,
	 * certConf, pollReq, pollRep
	 */
	public int getContentType ()
	{
		return selected; 
	}

	/**
	 * Returns the body content as Object.
	 * <pre>
	 * ir, cr, kur, krr, ccr =&gt;  CertReqMessages
	 * ip, cp, kup, ccp      =&gt;  CertRepMessage
	 * p10cr                 =&gt;  CertificationRequest
	 * popdecc               =&gt;  POPODecKeyChallContent
	 * popdecr               =&gt;  POPODecKeyRespContent
	 * krp                   =&gt;  KeyRecRepContent
	 * rr                    =&gt;  RevReqContent
	 * rp                    =&gt;  RevRepContent
	 * ckuann                =&gt;  CAKeyUpdAnnContent
	 * cann                  =&gt;  X509Certificate
	 * rann                  =&gt;  RevAnnContent
	 * crlann                =&gt;  CRLs
	 * genm, genp            =&gt;  GeneralMessage
	 * certConf              =&gt;  CertConfirmContent
	 * pollReq               =&gt;  PollReqContent
	 * pollRep               =&gt;  PollRepContent
	 * nested                =&gt;  byte[]
	 * error                 =&gt;  ErrorMsgContent
	 * </pre>
	 */
	public Object getContentBody ()
	{
		// Stays null for pkiconf, for -1 and for any unknown number, since those fall through the
		// switch.
		Object ret = null;
		
		switch ( selected ) 
		{
			case  ir : case  cr : case  kur : case  krr : case  ccr : /* 0, 2, 7, 9, 13 */
				ret = crms;
				break;
			case ip : case cp : case kup : case ccp: /* 1, 3, 8, 14 */
				ret = crpm;
				break;
			case  p10cr:    /* 4 */
				ret = pkcs10;
				break;
			case  popdecc : /* 5 */
				ret =  _popdecc;
				break;
			case  popdecr : /* 6  */
				ret =  _popdecr;
				break;
			case  krp :     /* 10 */
				ret =  _krp;
				break;
			case  rr :      /* 11 */
				ret =  _rr;
				break;
			case  rp :
				ret =  _rp;
				break;
			case  ckuann :  /* 15 */
				ret =  _ckuann;
				break;
			case  cann :    /* 16 */
				ret =  _crtann;
				break;
			case  rann :    /* 17 */
				ret =  _revann;
				break;
			case  crlann :  /* 18 */
				ret =  _crlann;
				break;
				
			case  genm : case genp : /* 21, 22 */
				ret =  _genm;
				break;
			case error : /* 23 */
				ret =  _error;
				break;
			case  certConf : /* 24 */
				ret =  _certconf;
				break;
			case  pollReq :/* 25 */
				ret =  _pollReq;
				break;
			case pollRep : /* 26 */
				ret =  _pollRep;
				break;
			case  nested :   /* 20 */
				ret =  _nested;
				break;
		}
		return ret;
	}

	/**
	 * Sets the body type and content.
	 * <pre>
	 * ir, cr, kur, krr, ccr =&gt;  CertReqMessages
	 * ip, cp, kup, ccp      =&gt;  CertRepMessage
	 * p10cr                 =&gt;  CertificationRequest
	 * popdecc               =&gt;  POPODecKeyChallContent
	 * popdecr               =&gt;  POPODecKeyRespContent
	 * krp                   =&gt;  KeyRecRepContent
	 * rr                    =&gt;  RevReqContent
	 * rp                    =&gt;  RevRepContent
	 * ckuann                =&gt;  CAKeyUpdAnnContent
	 * cann                  =&gt;  X509Certificate
	 * rann                  =&gt;  RevAnnContent
	 * crlann                =&gt;  CRLs
	 * genm, genp            =&gt;  GeneralMessage
	 * certConf              =&gt;  CertConfirmContent
	 * pollReq               =&gt;  PollReqContent
	 * pollRep               =&gt;  PollRepContent
	 * nested                =&gt;  byte[], PKIMessage or PKIMessages
	 * error                 =&gt;  ErrorMsgContent
	 * </pre>
	 *
	 */
	public void setContent ( int type, Object val )
	throws ASN1Exception
	{
		// The type is stored before the cast, so a wrong value type throws ClassCastException with
		// selected already changed.
		selected = type;
		switch ( selected ) 
		{
			case  ir : case  cr : case  kur : case  krr : case  ccr : /* 0, 2, 7, 9, 13 */
				crms = (CertReqMessages) val;
				break;
			case ip : case cp : case kup : case ccp: /* 1, 3, 8, 14 */
				crpm = (CertRepMessage)  val;
				break;
			case  p10cr:    /* 4 */
				pkcs10 = ( CertificationRequest ) val;
				break;
			case  popdecc : /* 5 */
				_popdecc =  (POPODecKeyChallContent) val;
				break;
			case  popdecr : /* 6  */
				_popdecr =  (POPODecKeyRespContent) val;
				break;
			case  krp :     /* 10 */
				_krp =  (KeyRecRepContent) val;
				break;
			case  rr :      /* 11 */
				_rr =  (RevReqContent) val;
				break;
			case  rp :
				_rp =  (RevRepContent) val;
				break;
			case  ckuann :  /* 15 */
				_ckuann =  (CAKeyUpdAnnContent) val;
				break;
			case  cann :    /* 16 */
				_crtann =  (X509Certificate) val;
				break;
			case  rann :    /* 17 */
				_revann =  (RevAnnContent) val;
				break;
			case  crlann :  /* 18 */
				_crlann =  (CRLs) val;
				break;
				
			case  genm : case genp : /* 21, 22 */
				_genm =  (GeneralMessage) val;
				break;
			case error : /* 23 */
				_error =  (ErrorMsgContent) val;
				break;
			case  certConf : /* 24 */
				_certconf =  (CertConfirmContent) val;
				break;
			case  pollReq :  /* 25 */
				_pollReq =  (PollReqContent) val;
				break;
			case pollRep: /* 26 */
				_pollRep =  (PollRepContent) val;
				break;
			case  nested :   /* 20 */
				// Any other value type leaves _nested as it was, holding the previous content or
				// null.
				if ( val instanceof byte[] )
				{
					_nested =  (byte [])val;
				}
				else if ( val instanceof PKIMessage )
				{
					// Nested content is kept as already-encoded bytes, so later changes to the
					// PKIMessage are not reflected.
					_nested = ((PKIMessage)val).getEncoded();
				}
				else if ( val instanceof PKIMessages )
				{
					DEREncoder enc = new DEREncoder ();
					((PKIMessages)val).encode(enc);
					_nested = enc.toByteArray();
				}
				break;
			// Unknown types and pkiconf store nothing; pkiconf needs no content, and an unknown
			// type only fails later in encode.
			default:
				/* do nothing */
				break;
		}
	}

	public void encode ( ASN1Encoder enc )
	throws ASN1Exception
	{
		// Every alternative is wrapped in an explicit context tag numbered by selected, for
		// example cp gives [3] around the CertRepMessage.
		int id = enc.encodeExplicit ( ASN1Tag.makeContextTag(selected) );
		switch ( selected )
		{
			case  ir : case  cr : case  kur : case  krr : case  ccr : /* 0, 2, 7, 9, 13 */
				crms.encode(enc);
				break;
			case ip : case cp : case kup : case ccp: /* 1, 3, 8, 14 */
				crpm.encode(enc);
				break;
			case  p10cr:    /* 4 */
				// Written as pre-encoded bytes, so the request object must produce a complete DER
				// encoding of itself.
				enc.encodeAny(pkcs10.getEncoded());
				break;
			case  popdecc : /* 5 */
				_popdecc.encode(enc);
				break;
			case  popdecr : /* 6  */
				_popdecr.encode(enc);
				break;
			case  krp :     /* 10 */
				_krp.encode(enc);
				break;
			case  rr :      /* 11 */
				_rr.encode(enc);
				break;
			case  rp :
				_rp.encode(enc);
				break;
			case  ckuann :  /* 15 */
				_ckuann.encode(enc);
				break;
			case  cann :    /* 16 */
				// getEncoded on X509Certificate throws CertificateEncodingException, which is
				// rewrapped so encode declares only ASN1Exception.
				try {
					enc.encodeAny(_crtann.getEncoded());
				} catch ( Exception ex ) {
					throw new ASN1Exception(ex);
				}
				break;
			case  rann :    /* 17 */
				_revann.encode(enc);
				break;
			case  crlann :  /* 18 */
				_crlann.encode(enc);
				break;
				
			// The confirmation body has no content of its own and is written as ASN.1 NULL.
			case  pkiconf : /* 19 */
				enc.encodeNull();
				break;
			case  genm : case genp : /* 21, 22 */
				_genm.encode(enc);
				break;
			case error : /* 23 */
				_error.encode(enc);
				break;
			case  certConf : /* 24 */
				_certconf.encode(enc);
				break;
			case pollReq :/* 25 */
				_pollReq.encode(enc);
				break;
			case pollRep : /* 26 */
				_pollRep.encode(enc);
				break;
			case  nested :   /* 20 */
				// The stored bytes are inserted unchanged, so they must already be a valid
				// encoding; null here would fail.
				enc.encodeAny(_nested);
				break;
			default:
				throw new ASN1Exception ( "Unexpected Choice Alternative " + selected );
		}
		enc.endOf(id);
	}

	public void decode ( ASN1Decoder dec ) throws ASN1Exception 
	{
		int tag = dec.peekNextTag();
		int tagclass = ASN1Tag.getTagClass ( tag );
		// The tag number is stored before the class check, so an invalid tag still leaves selected
		// changed when the exception is thrown.
		selected     = ASN1Tag.getTagNumber( tag );
		// 128: context-specific tag class
		if ( tagclass != 128 )
			throw new ASN1Exception ( "Invalid tag" );
			
		// Decoding explicitly with the tag just peeked cannot mismatch; it only strips the outer
		// context wrapper.
		int id = dec.decodeExplicit( ASN1Tag.makeContextTag(selected) );
		switch ( selected )
		{
			case  ir : case  cr : case  kur : case  krr : case  ccr : /* 0, 2, 7, 9, 13 */
				// An existing object is reused and decoded into again, so its contents are
				// overwritten in place instead of replaced.
				if ( crms == null )
					crms =  new CertReqMessages ();
				crms.decode(dec);
				break;
			case ip : case cp : case kup : case ccp: /* 1, 3, 8, 14 */
				if ( crpm == null )
					crpm = new CertRepMessage ();
				crpm.decode(dec);
				break;
			case  p10cr:    /* 4 */
				if ( pkcs10 == null )
					pkcs10 = new CertificationRequest ();
				pkcs10.decode(dec);
				break;
			case  popdecc : /* 5 */
				if ( _popdecc == null )
					_popdecc =  new POPODecKeyChallContent ();
				_popdecc.decode(dec);
				break;
			case  popdecr : /* 6  */
				if ( _popdecr == null )
					_popdecr =  new POPODecKeyRespContent ();
				_popdecr.decode(dec);
				break;
			case  krp :     /* 10 */
				if ( _krp == null )
					_krp =  new KeyRecRepContent ();
				_krp.decode(dec);
				break;
			case  rr :      /* 11 */
				if ( _rr == null )
					_rr =  new RevReqContent ();
				_rr.decode(dec);
				break;
			case  rp :
				if ( _rp == null )
					_rp =  new RevRepContent ();
				_rp.decode(dec);
				break;
			case  ckuann :  /* 15 */
				if ( _ckuann == null )
					_ckuann =  new CAKeyUpdAnnContent ();
				_ckuann.decode(dec);
				break;
			case  cann :    /* 16 */
				// Always a fresh object, unlike the other alternatives, because the field type is
				// the abstract X509Certificate.
				_crtann =  new X509CertImpl ();
				((X509CertImpl)_crtann).decode(dec);
				break;
			case  rann :    /* 17 */
				if ( _revann == null )
					_revann =  new RevAnnContent ();
				_revann.decode(dec);
				break;
			case  crlann :  /* 18 */
				// Cleared first so that CRLs from an earlier decode are not mixed with the new
				// ones.
				_crlann.clear();
				_crlann.decode(dec);
				break;
				
			case  pkiconf : /* 19 */
				dec.decodeNull();
				break;
			
			case  genm : case genp : /* 21, 22 */
				if ( _genm == null ) 
					_genm =  new GeneralMessage ();
				_genm.decode (dec);
				break;
			case error : /* 23 */
				if ( _error == null )
					_error =  new ErrorMsgContent ();
				_error.decode(dec);
				break;
			case  certConf : /* 24 */
				if ( _certconf == null )
					_certconf =  new CertConfirmContent ();
				_certconf.decode(dec);
				break;
			case  pollReq :/* 25 */
				if ( _pollReq == null )
					_pollReq =  new PollReqContent ();
				_pollReq.decode(dec);
				break;
			case pollRep :  /* 26 */
				if ( _pollRep == null )
					_pollRep =  new PollRepContent ();
				_pollRep.decode(dec);
				break;
			case  nested :   /* 20 */
				// Kept as raw bytes; the inner message is not parsed here.
				_nested = dec.decodeAnyAsByteArray();
				break;
			default:
				throw new ASN1Exception ( "Unexpected Choice Alternative " + selected );
		}

		dec.endOf(id);
	}
}
