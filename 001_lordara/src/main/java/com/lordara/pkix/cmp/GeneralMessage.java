package com.lordara.pkix.cmp;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Type;
import com.lordara.pkix.cmp.info.InfoTypeAndValueContent;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The PK Request messages
 * <pre>
 * GeneralMessage ::= [0]IMPLICIT PKIMessage
 *
 * GenMsgContent ::= SEQUENCE OF InfoTypeAndValue
 * </pre>
 *
 * @see InfoTypeAndValue
 */

public class GeneralMessage implements ASN1Type {

	/**
	 *  CA Protocol Encryption Certificate. Requests the RA certificate;
	 *  the InsfoValue is absent in the request.
	 */
	public static final ASN1OID CA_PROT_ENC_CERT
		= new ASN1OID("1.3.6.1.5.5.7.4.1");
	/**
	 *  Signing Key Pair Types Requests the RA-supported signing key
	 *  types; the InfoValue is absent in the request.
	 */
	public static final ASN1OID SIGN_KEY_PAIR_TYPES
		= new ASN1OID("1.3.6.1.5.5.7.4.2");
	/**
	 *  Encryption/Key Agreement Key Pair Types Requests the
	 *  RA-supported encryption or key agreement key types; the
	 *  InfoValue is absent in the request
	 */
	public static final ASN1OID ENC_KEY_PAIR_TYPES
		= new ASN1OID("1.3.6.1.5.5.7.4.3");
	/**  Preferred symmetric algorithm Requests the RA's prefered
	 * Symmetric encryption algorithm.  Theinfo value is absent in the
	 * request.
	 */
	public static final ASN1OID PREFERRED_SYMM_ALG
		= new ASN1OID("1.3.6.1.5.5.7.4.4");
	/**
	 * Update CA key pair
	 */
	public static final ASN1OID CA_KEY_UPDATE_INFO
		= new ASN1OID("1.3.6.1.5.5.7.4.5");
	/**
	 * Get CRL
	 */
	public static final ASN1OID CURRENT_CRL
		= new ASN1OID("1.3.6.1.5.5.7.4.6");
	/**
	 * Unsupported Object Identifiers This INfoType is used within
	 * error messages to indicate Unsupported OIDs. The OID in a request
	 * that is not supported by the RA is returned in the info valie.
	 */
	public static final ASN1OID UNSUPPORTED_OIDS
		= new ASN1OID("1.3.6.1.5.5.7.4.7");
	/**
	 * Key Pair Parameters Request These two types allow for a simple
	 * structured method for a PKI management entity to obtain the
	 * correct parameter for creating a key pair according to a
	 * certificate request either (1) by receiving a 'default' value or
	 * (2) by specifying a non-default value. The former '...Request'
	 * does not have an infValue and can be used by the CM that wishes
	 * to create a certificate request without having to first poll for
	 * ans receive the proper parameters. The later
	 * '...Response'InfoValue is therfore optional and Additional
	 * values specific to the particular key agorithm may be incorporated
	 * as SEQUENCE
	 */
	public static final ASN1OID KEY_PAIR_PARAM_REQ
		= new ASN1OID("1.3.6.1.5.5.7.4.10");
	/**
	 * Key Pair Parameters Request These two types allow for a simple
	 * structured method for a PKI management entity to obtain the
	 * correct parameter for creating a key pair according to a
	 * certificate request either (1) by receiving a 'default' value or
	 * (2) by specifying a non-default value. The former '...Request'
	 * does not have an infValue and can be used by the CM that wishes
	 * to create a certificate request without having to first poll for
	 * ans receive the proper parameters. The later
	 * '...Response'InfoValue is therfore optional and Additional
	 * values specific to the particular key agorithm may be incorporated
	 * as SEQUENCE
	 */
	public static final ASN1OID KEY_PAIR_PARAM_REP
		= new ASN1OID("1.3.6.1.5.5.7.4.11");
	/**
	 * Revocation Passphrase Used in supporting non-repudiataion of
	 * revocation requests. It allows an EE to send a passphrase to CA
	 * and subsequently supply this passphrase to identify themselves
	 * when requeting revocation or as supllementary data in the event
	 * hat repduction is claimed.
	 */
	public static final ASN1OID REV_PASSPHRASE
		= new ASN1OID("1.3.6.1.5.5.7.4.12");
	/**
	 * Confirmation Requirements Greneral methodoloy for indicating the
	 * desire/requrement for confirmation messages in appropriate
	 * PKIConfirmation messages
	 */
	public static final ASN1OID IMPLICIT_CONFIRM
		= new ASN1OID("1.3.6.1.5.5.7.4.13");
	/**
	 * Confirmation Requirements Greneral methodoloy for indicating the
	 * desire/requrement for confirmation messages in appropriate
	 * PKIConfirmation messages
	 */
	public static final ASN1OID CONFIRM_WAIT_TIME
		= new ASN1OID("1.3.6.1.5.5.7.4.14");
	/**
	 * Original PKIMessage for cross-referencing them
	 */
	public static final ASN1OID ORIG_PKI_MESSAGE
		= new ASN1OID("1.3.6.1.5.5.7.4.15");
	/**
	 * Supported Language Tags Used in an EE request of an entity to
	 * identify the languages supported by the EE.
	 */
	public static final ASN1OID SUPP_LANG_TAGS
		= new ASN1OID("1.3.6.1.5.5.7.4.16");

	/**
	 * Entries keep insertion order, and encode writes them in that order. add never checks for an
	 * existing type, so duplicates are allowed, and lookups by type return only the first match.
	 */
	private Vector  msgs = new Vector();

	public GeneralMessage()  {}


	/**
	 * Creates an entry with no infoValue, so only infoType is encoded for it.
	 */
	public void add(String msgType)  {
		msgs.addElement( new InfoTypeAndValue( msgType ) );
	}
	public void add(ASN1OID msgType)  {
		msgs.addElement( new InfoTypeAndValue( msgType ) );
	}
	/**
	 * Add a message
	 */
	public void add(InfoTypeAndValueContent msg)  {
		// Stores the content's own OID as the type and its DER encoding as the value.
		msgs.addElement( new InfoTypeAndValue( msg ) );
	}
	/**
	 * The dotted string is parsed into an OID before the entry is built.
	 */
	public void add(String msgType, byte[] msg)  {
		msgs.addElement( new InfoTypeAndValue( new ASN1OID(msgType), msg ) );
	}
	public void add(ASN1OID msgType, byte[] msg)  {
		msgs.addElement( new InfoTypeAndValue( msgType, msg ) );
	}
	/**
	 * Throws if the string cannot be stored as the value.
	 */
	public void add(ASN1OID msgType, String msg) throws ASN1Exception {
		msgs.addElement( new InfoTypeAndValue( msgType, msg ) );
	}
	/**
	 * Compares the string form from get() against each entry's getType() and stops at the first
	 * match. An empty list gives false.
	 */
	public boolean exist( String id ) {
		ASN1OID oid = new ASN1OID( id );
		String s = oid.get();
		boolean flag = false;
		Enumeration e=msgs.elements();
		while( e.hasMoreElements() ) {
			InfoTypeAndValue tav = (InfoTypeAndValue)(e.nextElement() );
			if ( s.equals( tav.getType() ) ) {
			   flag = true;
			   break;
			}
		}
		return flag;
	}
	/**
	 * Returns null both when no entry matches and when the first matching entry has no infoValue.
	 * Use exist() to tell these two cases apart.
	 */
	public byte[] getInfoValue( String id ) {
		ASN1OID oid = new ASN1OID( id );
		String s = oid.get();
		byte[] ret = null;
		Enumeration e=msgs.elements();
		while( e.hasMoreElements() ) {
			InfoTypeAndValue tav = (InfoTypeAndValue)(e.nextElement() );
			if ( s.equals( tav.getType() ) ) {
			   ret = tav.getValueAsByteArray();
			   break;
			}
		}
		return ret;
	}
	public void clear() {
		msgs .removeAllElements();
	}
	/**
	 * Return the number of messages
	 *
	 * @return int number of messages
	 */
	public int size()  {  return msgs.size();  }
	/**
	 * Return messages
	 *
	 * @return Enumeration
	 */
	public Enumeration elements()  {  return msgs.elements();  }
	/**
	 * Get ith message
	 *
	 * @return byte[] ith message
	 */
	public byte[] getValueAt(int i) {
		// An out-of-range index returns null instead of throwing. An entry without an infoValue
		// also gives null.
		if ( (i >= 0) && (i < msgs.size()) ) {
			InfoTypeAndValue tav = (InfoTypeAndValue)(msgs.elementAt(i));
			return tav.getValueAsByteArray();
		}
		return null;
	}
	/**
	 * Get ith msg Id
	 *
	 * @return ASN1OID ith msg Id
	 */
	public ASN1OID getTypeIdAt(int i) {
		// Returns the entry's own OID object, so changing it changes the entry.
		if ( (i >= 0) && (i < msgs.size()) ) {
			InfoTypeAndValue tav = (InfoTypeAndValue)(msgs.elementAt(i));
			return tav.getTypeID();
		}
		return null;
	}

	/**
	 * Each entry is inserted as its complete encoding. An empty list encodes as an empty SEQUENCE
	 * OF.
	 */
	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int id = enc.encodeSequenceOf();
		for(int i=0; i<msgs.size(); i++) {
			InfoTypeAndValue itav = (InfoTypeAndValue)msgs.elementAt(i);
			enc.encodeAny(itav.getEncoded());
		}
		enc.endOf(id);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int id = dec.decodeSequenceOf();
		// Decoding replaces the current entries rather than appending to them. If an entry fails
		// to decode, the entries read before it stay in the list.
		msgs.removeAllElements();
		while(!dec.endOf(id)) {
			InfoTypeAndValue itav = new InfoTypeAndValue ();
			itav.decode(dec);
			msgs.addElement(itav);
		}
	}

}
