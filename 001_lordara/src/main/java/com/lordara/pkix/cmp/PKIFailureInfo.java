package com.lordara.pkix.cmp;

import com.lordara.asn1.ASN1BitString;
import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;

import java.util.ResourceBundle;

/**
 * Represents the following ASN.1 structure:
 * <pre>
 * PKIFailureInfo ::= BIT STRING {
 *          -- since we can fail in more than one way!       
 *          -- More codes may be added in the future if/when required.
 *          badAlg              (0),  -- unrecognized or unsupported Algorithm Identifier
 *          badMessageCheck     (1),  -- integrity check failed (e.g., signature did not verify)
 *          badRequest          (2),  -- transaction not permitted or supported
 *          badTime             (3),  -- messageTime was not sufficiently close to the system time, as defined by local policy
 *          badCertId           (4),  -- no certificate could be found matching the provided criteria
 *          badDataFormat       (5),  -- the data submitted has the wrong format 
 *          wrongAuthority      (6),  -- the authority indicated in the request is different from the one creating the response token 
 *          incorrectData       (7),  -- the requester's data is incorrect (for notary services)
 *          missingTimeStamp    (8),  -- when the timestamp is missing but should be there (by policy)
 *          badPOP               (9),  -- the proof-of-possession failed
 *          certRevoked         (10),
 *          certConfirmed       (11),
 *          wrongIntegrity      (12),
 *          badRecipientNonce   (13),
 *          timeNotAvailable    (14),
 *          unacceptedPolicy    (15),
 *          unacceptedExtension (16),
 *          addInfoNotAvailable (17),
 *          badSenderNonce      (18),
 *          badCertTemplate     (19),
 *          signerNotTrusted    (20),
 *          transactionIdInUse  (21),
 *          unsupportedVersion  (22),
 *          notAuthorized       (23),
 *          systemUnavail       (24),
 *          systemFailure       (25),
 *          duplicateCertReq    (26)
 * }
 * </PRE>
 * <br><br>
 */
public class PKIFailureInfo implements ASN1Type
{
	/** 0 */
	static final public int BAD_ALGORITHM = 0;
	/** 1 */
	static final public int BAD_MESSAGE = 1;
	/** 2 */
	static final public int BAD_REQUEST = 2;
	/** 3 */
	static final public int BAD_TIME = 3;
	/** 4 */
	static final public int BAD_CERT_ID = 4;
	/** 5 */
	static final public int BAD_DATA_FORMAT = 5;
	/** 6 */
	static final public int WRONG_AUTHORITY = 6;
	/** 7 */
	static final public int INCORRECT_DATA = 7;
	/** 8 */
	static final public int MISSING_TIMESTAMP = 8;
	/** 9 */
	static final public int BAD_POP = 9;
	/** 10 */
	static final public int CERT_REVOKED = 10;
	/** 11 */
	static final public int CERT_CONFIRMED = 11;
	/** 12 */
	static final public int WRONG_INTEGRITY = 12;
	/** 13 */
	static final public int BAD_RECIPIENT_NONCE = 13;
	/** 14 */
	static final public int TIME_NOT_AVAILABLE = 14;
	/** 15 */
	static final public int UNACCEPTED_POLICY = 15;
	/** 16 */
	static final public int UNACCEPTED_EXTENSION = 16;
	/** 17 */
	static final public int ADDITIONAL_INFO_NOT_AVAILABLE = 17;
	/** 18 */
	static final public int BAD_SENDER_NONCE = 18;
	/** 19 */
	static final public int BAD_CERTTEMPLATE = 19;
	/** 20 */
	static final public int SIGNER_NOT_TRUSTED = 20;
	/** 21 */
	static final public int TRANSACTION_ID_IN_USE = 21;
	/** 22 */
	static final public int UNSUPPORTED_VERSION = 22;
	/** 23 */
	static final public int NOT_AUTHORIZED = 23;
	/** 24 */
	static final public int SYSTEM_UNAVAIL = 24;
	/** 25 */
	static final public int SYSTEM_FAILURE = 25;
	/** 26 */
	static final public int DUPLICATE_CERTREQUEST = 26;
	
	/**
	 * One flag per named bit 0 through 26; any reason index outside this range throws
	 * ArrayIndexOutOfBoundsException in setFailInfo and unsetFailInfo.
	 */
	private boolean[] info = new boolean[27]; // * 27 *

	private static ResourceBundle bundle = null;
	
	static {
		// Loaded once when the class initializes; if the bundle is missing,
		// MissingResourceException is thrown then and the class cannot be used.
		bundle = ResourceBundle.getBundle(
			"com.lordara.i18n.pkix.PKIFailureInfo_Text");
	}

	public PKIFailureInfo () {
	}
	

	/**
	 * Sets the PKIFailure reason.
	 */
	public void setFailInfo ( int reason )
	{
		info[reason] = true;
	}

	/**
	 * unsets the PKIFailure reason.
	 */
	public void unsetFailInfo ( int reason )
	{
		info[reason] = false;
	}

	/**
	 * unsets all the reason.
	 */
	public void unsetFailInfo ()
	{
		for ( int i = 0; i < info.length; i++ )
			info[i] = false;
	}

	/**
	 * Returns true if no reason is set.
	 */
	public boolean isClear ()
	{
		boolean flag = true;
		for ( int i = 0; i < info.length; i++ )
			if ( info[i] ) {
				flag = false;
				break;
			}
		return flag;
	}

	/**
	 * Returns true if the reason is set.
	 */
	public boolean isAReason( int reason )
	{
		// Out-of-range reasons report false instead of throwing, unlike the setters.
		if ( reason < 0 || reason >= info.length )
			return false;
		return info[reason];
	}

	/**
	 * Returns the error message for reason.
	 * @return Error message string if the reason number is
	 *         valid(0-26), otherwise null.
	 */
	public static String getReasonText ( int reason )
	{
		// The bounds match the 27 named bits; texts are looked up by the decimal reason number,
		// for example key "9" for BAD_POP.
		if ( reason < 0 || reason > 26 )
			return null;

		if ( bundle == null )
			return null;
		// A missing key throws MissingResourceException instead of returning null.
		return bundle.getString(Integer.toString(reason));
	}

	public void encode ( ASN1Encoder enc )
	throws ASN1Exception
	{
		// The second argument is passed as true; what it controls is set inside ASN1BitString.
		enc.encodeBitString( new ASN1BitString(info, true) );
	}


	public void decode ( ASN1Decoder dec ) throws ASN1Exception 
	{
		ASN1BitString bits = dec.decodeBitString();
		boolean[] flags = bits.getAsBooleanArray();
		// Bits beyond 26 in received data are dropped; shorter strings copy only what is present,
		// for example 3 bits copy info[0..2].
		int count = flags.length <= info.length ?
			flags.length : info.length;

		System.arraycopy(flags, 0, info, 0, count);

		// Flags not covered by the received bits are reset, so nothing set before decode survives.
		for ( int i = count; i < info.length; i++ )
			info[i] = false;
	}

}
