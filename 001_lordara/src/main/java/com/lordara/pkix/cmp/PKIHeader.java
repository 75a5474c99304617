package com.lordara.pkix.cmp;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.OIDDictionary;
import com.lordara.asn1.useful.ASN1Object;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.GeneralName;
import com.lordara.asn1.useful.Name;
import com.lordara.pkix.cmp.info.InfoTypeAndValueContent;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * PKI Message Header
 * 
 * <pre>
 * PKIHeader ::= SEQUENCE {
 *   pvno                INTEGER     { cmp1999(1), cmp2000(2) },
 *   sender              GeneralName,
 *   recipient           GeneralName,
 *   messageTime     [0] GeneralizedTime         OPTIONAL,
 *   protectionAlg   [1] AlgorithmIdentifier     OPTIONAL,
 *   senderKID       [2] KeyIdentifier           OPTIONAL,
 *   recipKID        [3] KeyIdentifier           OPTIONAL,
 *   transactionID   [4] OCTET STRING            OPTIONAL,
 *   senderNonce     [5] OCTET STRING            OPTIONAL,
 *   recipNonce      [6] OCTET STRING            OPTIONAL,
 *   freeText        [7] PKIFreeText             OPTIONAL,
 *   generalInfo     [8] SEQUENCE SIZE (1..MAX) OF
 *                            InfoTypeAndValue     OPTIONAL
 * }
 * </pre>
 * 
 */

public class PKIHeader extends ASN1Object
{
	/**
	 * No other code here refers to this value. A new PKIHeader starts at CMP1999.
	 */
	public final static int SIGNGATECMP = 0;
	public final static int CMP1999 = 1;
	public final static int CMP2000 = 2;

	private int version;

	private GeneralName sender;

	private GeneralName recipient;

	private Date msgTime;

	private AlgorithmID protectionAlg;

	private byte[] senderKID;

	private byte[] recipKID;

	private byte[] transacID;

	private byte[] senderNonce;

	private byte[] recipNonce;

	private PKIFreeText freeText;

	private Vector genInfo;

	/**
	 * Make empty instance of PKIHeader.
	 */
	public PKIHeader()
	{
		// The header starts with pvno 1, an empty sender and recipient, no protection algorithm,
		// and empty freeText and generalInfo lists.
		version = CMP1999;
		sender = new GeneralName();
		recipient = new GeneralName();
		protectionAlg = null;
		freeText = new PKIFreeText();
		genInfo = new Vector();
	}

	/**
	 * Make an instance of PKIHeader by using the given encoded bytes.
	 */
	public PKIHeader(byte[] data) throws ASN1Exception
	{
		// The no-argument constructor runs first so that the GeneralName, PKIFreeText and Vector
		// fields exist before decode() writes into them.
		this();
		DERDecoder dec = new DERDecoder(data);
		decode(dec);
		// The input is kept as the cached encoding and modified is cleared, so getEncoded()
		// returns these exact bytes instead of re-encoding them.
		this.encoded = data.clone();
		modified = false;
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception
	{
		int hdr = enc.encodeSequence(); // for header
		enc.encodeInteger(version);
		sender.encode(enc);
		recipient.encode(enc);

		int exp = 0; // explicit tag

		if (msgTime != null)
		{
			// [0] messageTime
			exp = enc.encodeExplicit(ASN1Tag.makeContextTag(0));
			enc.encodeGeneralizedTime(msgTime);
			enc.endOf(exp);
		}

		if (protectionAlg != null)
		{
			// [1] protectionAlg
			exp = enc.encodeExplicit(ASN1Tag.makeContextTag(1));
			protectionAlg.encode(enc);
			enc.endOf(exp);
		}

		if (senderKID != null)
		{
			// [2] senderKID
			exp = enc.encodeExplicit(ASN1Tag.makeContextTag(2));
			enc.encodeOctetString(senderKID);
			enc.endOf(exp);
		}

		if (recipKID != null)
		{
			// [3] recipKID
			exp = enc.encodeExplicit(ASN1Tag.makeContextTag(3));
			enc.encodeOctetString(recipKID);
			enc.endOf(exp);
		}

		if (transacID != null)
		{
			// [4] transacID
			exp = enc.encodeExplicit(ASN1Tag.makeContextTag(4));
			enc.encodeOctetString(transacID);
			enc.endOf(exp);
		}

		if (senderNonce != null)
		{
			// [5] senderNonce
			exp = enc.encodeExplicit(ASN1Tag.makeContextTag(5));
			enc.encodeOctetString(senderNonce);
			enc.endOf(exp);
		}

		if (recipNonce != null)
		{
			// [6] recipNonce
			exp = enc.encodeExplicit(ASN1Tag.makeContextTag(6));
			enc.encodeOctetString(recipNonce);
			enc.endOf(exp);
		}

		// An empty freeText list is left out entirely, so decoding a header written from a fresh
		// instance gives an empty list again, not an empty [7] element.
		if (freeText != null && freeText.size() > 0)
		{
			// [7] freeText
			exp = enc.encodeExplicit(ASN1Tag.makeContextTag(7));
			freeText.encode(enc);
			enc.endOf(exp);
		}

		// generalInfo is SIZE (1..MAX), so an empty vector has to be omitted here and not written
		// as an empty [8] SEQUENCE.
		if (genInfo != null && genInfo.size() > 0)
		{
			// [8] generalInfo
			exp = enc.encodeExplicit(ASN1Tag.makeContextTag(8));
			// Each element is cast to InfoTypeAndValue. Anything else placed in genInfo makes this
			// throw a ClassCastException.
			int id = enc.encodeSequenceOf();
			for (int i = 0; i < genInfo.size(); i++)
			{
				InfoTypeAndValue itav = (InfoTypeAndValue)genInfo.elementAt(i);
				itav.encode(enc);
			}
			enc.endOf(id);
			enc.endOf(exp);
		}

		enc.endOf(hdr);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception
	{
		boolean flag = false;
		int exp = 0;

		int hdr = dec.decodeSequence(); // for header
		version = dec.decodeIntegerAsInt();
		sender.decode(dec);
		recipient.decode(dec);

		// Every optional field is reset to null when it is absent, so decoding into an instance
		// that was already used leaves no stale values behind.
		flag = dec.nextIsOptional(ASN1Tag.makeExplicitTag(0));
		if (flag)
		{
			msgTime = null;
		}
		else
		{
			// [0] messageTime
			exp = dec.decodeExplicit(ASN1Tag.makeContextTag(0));
			msgTime = dec.decodeGeneralizedTime();
			dec.endOf(exp);
		}

		flag = dec.nextIsOptional(ASN1Tag.makeExplicitTag(1));
		if (flag)
		{
			protectionAlg = null;
		}
		else
		{
			// [1] protectionAlg
			exp = dec.decodeExplicit(ASN1Tag.makeContextTag(1));
			// An existing AlgorithmID object is reused and decoded in place, so a reference
			// obtained earlier from getProtectionAlg() sees the new value.
			if (protectionAlg == null)
				protectionAlg = new AlgorithmID();
			protectionAlg.decode(dec);
			dec.endOf(exp);
		}

		flag = dec.nextIsOptional(ASN1Tag.makeExplicitTag(2));
		if (flag)
		{
			senderKID = null;
		}
		else
		{
			// [2] senderKID
			exp = dec.decodeExplicit(ASN1Tag.makeContextTag(2));
			senderKID = dec.decodeOctetString();
			dec.endOf(exp);
		}

		flag = dec.nextIsOptional(ASN1Tag.makeExplicitTag(3));
		if (flag)
		{
			recipKID = null;
		}
		else
		{
			// [3] recipKID
			exp = dec.decodeExplicit(ASN1Tag.makeContextTag(3));
			recipKID = dec.decodeOctetString();
			dec.endOf(exp);
		}

		flag = dec.nextIsOptional(ASN1Tag.makeExplicitTag(4));
		if (flag)
		{
			transacID = null;
		}
		else
		{
			// [4] transacID
			exp = dec.decodeExplicit(ASN1Tag.makeContextTag(4));
			transacID = dec.decodeOctetString();
			dec.endOf(exp);
		}

		flag = dec.nextIsOptional(ASN1Tag.makeExplicitTag(5));
		if (flag)
		{
			senderNonce = null;
		}
		else
		{
			// [5] senderNonce
			exp = dec.decodeExplicit(ASN1Tag.makeContextTag(5));
			senderNonce = dec.decodeOctetString();
			dec.endOf(exp);
		}

		flag = dec.nextIsOptional(ASN1Tag.makeExplicitTag(6));
		if (flag)
		{
			recipNonce = null;
		}
		else
		{
			// [6] recipNonce
			exp = dec.decodeExplicit(ASN1Tag.makeContextTag(6));
			recipNonce = dec.decodeOctetString();
			dec.endOf(exp);
		}

		// freeText and genInfo are cleared before the optional checks because decode() appends
		// into the existing containers.
		freeText.clear();
		flag = dec.nextIsOptional(ASN1Tag.makeExplicitTag(7));
		if (!flag)
		{
			// [7] freeText
			exp = dec.decodeExplicit(ASN1Tag.makeContextTag(7));
			freeText.decode(dec);
			dec.endOf(exp);
		}

		genInfo.removeAllElements();
		flag = dec.nextIsOptional(ASN1Tag.makeExplicitTag(8));
		if (!flag)
		{
			exp = dec.decodeExplicit(ASN1Tag.makeContextTag(8));
			int seqId = dec.decodeSequence();
			while (true)
			{
				// The loop stops when endOf reports that the SEQUENCE OF is exhausted, so an empty
				// [8] sequence gives an empty genInfo.
				if (dec.endOf(seqId))
					break;
				InfoTypeAndValue itav = new InfoTypeAndValue();
				itav.decode(dec);
				genInfo.addElement(itav);
			}
			dec.endOf(exp); // EXPLICIT TAG

		}
		dec.endOf(hdr);
	}

	/**
	 * Set the version number of the protocol
	 * 
	 * @param v the version number of the protocol.
	 */
	public void setVersion(int v)
	{
		modified = true;
		version = v;
	}

	/**
	 * Returns the version number of the protocol.
	 * 
	 * @return the version number of the protocol.
	 */
	public int getVersion()
	{
		return version;
	}

	/**
	 * Set the sender of the message
	 * 
	 * @param sender the sender of the message
	 */
	public void setSender(GeneralName sender)
	{
		modified = true;
		this.sender = sender;
	}

	/**
	 * Set the DirectoryName as the sender of the message
	 * 
	 * @param sender the sender of the message
	 */
	public void setSenderDN(String sender)
	{
		modified = true;
		// The tag 4 is the GeneralName directoryName choice. The existing sender object is changed
		// in place, and the shared object is not replaced.
		this.sender.set(4, sender); // 4: directoryName
	}

	/**
	 * Set the DirectoryName as the sender of the message
	 * 
	 * @param sender the sender of the message
	 */
	public void setSenderDN(Name sender)
	{
		modified = true;
		this.sender.set(sender);
	}

	/**
	 * Returns the sender of the message.
	 * 
	 * @return the sender of the message.
	 */
	public GeneralName getSender()
	{
		return sender;
	}

	/**
	 * Set the intended recipient of the message
	 * 
	 * @param recip the recipient of the message
	 */
	public void setRecipient(GeneralName recip)
	{
		modified = true;
		recipient = recip;
	}

	/**
	 * Set the DirectoryName as the recipient of the message
	 * 
	 * @param recip the recipient of the message
	 */
	public void setRecipientDN(String recip)
	{
		modified = true;
		recipient.set(4, recip); // 4: directoryName
	}

	/**
	 * Set the DirectoryName as the recipient of the message
	 * 
	 * @param recip the recipient of the message
	 */
	public void setRecipientDN(Name recip)
	{
		modified = true;
		recipient.set(recip);
	}

	/**
	 * Returns the intended recipient of the message.
	 * 
	 * @return the intended recipient of the message.
	 */
	public GeneralName getRecipient()
	{
		return recipient;
	}

	/**
	 * Set the algorithm used for calculating the protection bits.
	 * 
	 * @param alg the algorithm used for calculating the protection bits.
	 */
	public void setProtectionAlg(AlgorithmID alg)
	{
		modified = true;
		// A null alg throws NullPointerException here, so protection cannot be removed through
		// this setter.
		protectionAlg = (AlgorithmID)alg.clone();
	}

	/**
	 * Returns the algorithm used for calculating the protection bits.
	 * 
	 * @return the algorithm used for calculating the protection bits.
	 */
	public AlgorithmID getProtectionAlg()
	{
		return protectionAlg;
	}

	/**
	 * Set the identifier of the key used for protecting the message
	 * 
	 * @param kid the key identification octets.
	 */
	public void setSenderKID(byte[] kid)
	{
		modified = true;
		// Byte arrays are copied in both directions, so callers can never change the stored
		// identifiers or nonces through a reference.
		senderKID = (kid == null ? null : kid.clone());
	}

	/**
	 * Returns the identifier of the key used for protecting the message
	 * 
	 * @return the key identification octets.
	 */
	public byte[] getSenderKID()
	{
		return (senderKID != null ? senderKID.clone() : null);
	}

	/**
	 * Set the identifier of the key used for protecting the message
	 * 
	 * @param kid the key identification octets.
	 */
	public void setRecipKID(byte[] kid)
	{
		modified = true;
		recipKID = (kid == null ? null : kid.clone());
	}

	/**
	 * Returns the identifier of the key used for protecting the message
	 * 
	 * @return the key identification octets.
	 */
	public byte[] getRecipKID()
	{
		return (recipKID != null ? recipKID.clone() : null);
	}

	/**
	 * Set the octet array identifying the transaction
	 * 
	 * @param id the transaction id
	 */
	public void setTransacID(byte[] id)
	{
		modified = true;
		transacID = (id == null ? null : id.clone());
	}

	/**
	 * Returns the octet array identifying the transaction
	 * 
	 * @return the transaction id
	 */
	public byte[] getTransacID()
	{
		return (transacID != null ? transacID.clone() : null);
	}

	/**
	 * Set the sender's random nonce
	 * 
	 * @param nonce the sender's random nonce
	 */
	public void setSenderNonce(byte[] nonce)
	{
		modified = true;
		senderNonce = (nonce == null ? null : nonce.clone());
	}

	/**
	 * Returns the sender's random nonce
	 * 
	 * @return the sender's random nonce
	 */
	public byte[] getSenderNonce()
	{
		return (senderNonce != null ? senderNonce.clone() : null);
	}

	/**
	 * Set the recipient's random nonce
	 * 
	 * @param nonce the recipient's random nonce
	 */
	public void setRecipNonce(byte[] nonce)
	{
		modified = true;
		recipNonce = (nonce == null ? null : nonce.clone());
	}

	/**
	 * Returns the recipient's random nonce
	 * 
	 * @return the recipient's random nonce
	 */
	public byte[] getRecipNonce()
	{
		return (recipNonce != null ? recipNonce.clone() : null);
	}

	/**
	 * Returns the free text of the message.
	 * 
	 * @return the free text of the message.
	 */
	public PKIFreeText getFreeText()
	{
		// The live list is returned. Changes made through it skip the modified flag, so a cached
		// encoding may not reflect them.
		return freeText;
	}

	/**
	 * Add a string to the free text of the message.
	 * 
	 * @param str a string to add to the free text
	 */
	public void addFreeText(String str)
	{
		modified = true;
		freeText.add(str);
	}

	/**
	 * Add an item to the generalInfo of the message.
	 * 
	 * @param itav a item to add to the generalInfo
	 */
	public void addGeneralInfo(InfoTypeAndValueContent itav)
	{
		modified = true;
		genInfo.addElement(new InfoTypeAndValue(itav));
	}

	/**
	 * The item is stored by reference and is not copied.
	 */
	public void addGeneralInfo(InfoTypeAndValue itav)
	{
		modified = true;
		genInfo.addElement(itav);
	}

	/**
	 * Returns the value of the first generalInfo item whose type matches the
	 * given OID or OID name, or null if there is none.
	 */
	public byte[] getGeneralInfoValue(String id)
	{
		byte[] ret = null;
		String oid = null;

		// The argument may be a dotted OID or a name known to OIDDictionary. An unknown name
		// returns null before the list is scanned.
		if (ASN1OID.isOID(id))
			oid = id;
		else
			oid = OIDDictionary.getOIDbyName(id);

		if (oid == null)
			return null;

		Enumeration e = genInfo.elements();
		while (e.hasMoreElements())
		{
			InfoTypeAndValue itav = (InfoTypeAndValue)e.nextElement();
			// Only the first matching item is returned. Later duplicates of the same type are
			// ignored.
			if (oid.equals(itav.getType()))
			{
				ret = itav.getValueAsByteArray();
				break;
			}
		}
		return ret;
	}

	/**
	 * Set Current time for message time.
	 */
	public void setMessageTime()
	{
		modified = true;
		msgTime = new Date();
	}

	/**
	 * Set time for message time.
	 */
	public void setMessageTime(Date d)
	{
		modified = true;
		// A defensive copy is taken, and getMessageTime() returns a copy too, so the stored time
		// changes only through the setters. A null d throws NullPointerException.
		msgTime = new Date(d.getTime());
	}

	/**
	 * Returns the message time.
	 * 
	 * @return the message time as Date type.
	 */
	public Date getMessageTime()
	{
		return (msgTime == null ? null : new Date(msgTime.getTime()));
	}
}
