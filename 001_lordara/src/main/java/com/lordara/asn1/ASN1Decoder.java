package com.lordara.asn1;

import java.math.BigInteger;
import java.util.Date;

/**
 * Reads ASN.1 values in order. Constructed values are entered by a method that returns a handle;
 * endOf(handle) tells whether that element is used up.
 */
public interface ASN1Decoder {

	/**
	 * Enters a SEQUENCE, or the element of a pending implicit tag.
	 * @return the handle of the element.
	 */
	public int decodeSequence() throws ASN1Exception;

	/**
	 * Enters a SEQUENCE OF; its handle is used with endOf as for decodeSequence.
	 */
	public int decodeSequenceOf() throws ASN1Exception;

	/**
	 * Enters the wrapper of an explicitly tagged value; the primitive and the constructed form
	 * of the tag are both accepted.
	 */
	public int decodeExplicit(int tag) throws ASN1Exception;

	/**
	 * Returns true when the element opened as handle has no content left. It consumes nothing.
	 */
	public boolean endOf(int handle) throws ASN1Exception;

	/**
	 * Makes the next decode expect the class and number of tag instead of the universal tag.
	 */
	public void nextIsImplicit(int tag) throws ASN1Exception;

	/**
	 * Returns true when the next element is absent: it does not carry tag, or the enclosing
	 * element is used up. It consumes nothing.
	 */
	public boolean nextIsOptional(int tag) throws ASN1Exception;

	/**
	 * Returns the identifier octet of the next element, or 0 at the end of the enclosing element.
	 */
	public int peekNextTag() throws ASN1Exception;

	/**
	 * Returns the entry of taglist that the next element carries, or 0 if none does. It consumes
	 * nothing.
	 */
	public int decodeChoice(int[] taglist) throws ASN1Exception;

	/**
	 * Decodes an INTEGER whose value must fit in an int.
	 */
	public int decodeIntegerAsInt() throws ASN1Exception;

	/**
	 * Decodes an INTEGER of any size, sign included.
	 */
	public BigInteger decodeInteger() throws ASN1Exception;

	public byte[] decodeOctetString() throws ASN1Exception;

	/**
	 * Decodes a BIT STRING, keeping the count of unused bits apart from the content octets.
	 */
	public ASN1BitString decodeBitString() throws ASN1Exception;

	public void decodeNull() throws ASN1Exception;

	/**
	 * Decodes an OBJECT IDENTIFIER into its dotted-decimal form.
	 */
	public ASN1OID decodeObjectIdentifier() throws ASN1Exception;

	/**
	 * Decodes a GeneralizedTime into an instant.
	 */
	public Date decodeGeneralizedTime() throws ASN1Exception;

	/**
	 * Decodes a UTF8String; the content octets are read as UTF-8.
	 */
	public String decodeUTF8String() throws ASN1Exception;

	/**
	 * Decodes a UTF8String; octets that are not valid UTF-8 are read in fallbackCharset.
	 */
	public String decodeUTF8StringBadEncoding(String fallbackCharset) throws ASN1Exception;

	public String decodePrintableString() throws ASN1Exception;

	/**
	 * Reads the next element, whatever its tag.
	 */
	public ASN1Any decodeAny() throws ASN1Exception;

	/**
	 * Reads the complete encoding of the next element, whatever its tag.
	 */
	public byte[] decodeAnyAsByteArray() throws ASN1Exception;
}
