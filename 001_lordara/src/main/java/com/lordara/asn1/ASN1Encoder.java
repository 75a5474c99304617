package com.lordara.asn1;

import java.math.BigInteger;
import java.util.Date;

/**
 * Writes ASN.1 values in order. Constructed values are opened by a method that returns a handle
 * and closed with endOf(handle), last opened first closed.
 */
public interface ASN1Encoder {

	/**
	 * Opens a SEQUENCE, or the element of a pending implicit tag.
	 * @return the handle to close it with.
	 */
	public int encodeSequence() throws ASN1Exception;

	/**
	 * Opens a SEQUENCE OF; it is closed with endOf like any other handle.
	 */
	public int encodeSequenceOf() throws ASN1Exception;

	/**
	 * Opens the constructed wrapper of an explicitly tagged value.
	 * @param tag the tag; the constructed form is written whatever form is given.
	 */
	public int encodeExplicit(int tag) throws ASN1Exception;

	/**
	 * Closes the element opened under handle.
	 */
	public void endOf(int handle) throws ASN1Exception;

	/**
	 * Makes the next element, encodeAny included, carry the class and number of tag.
	 */
	public void nextIsImplicit(int tag) throws ASN1Exception;

	/**
	 * Marks a CHOICE; it writes nothing.
	 */
	public void encodeChoice(int index, int[] taglist) throws ASN1Exception;

	/**
	 * Writes an INTEGER in its shortest two's-complement form.
	 */
	public void encodeInteger(int v) throws ASN1Exception;

	public void encodeInteger(BigInteger v) throws ASN1Exception;

	public void encodeOctetString(byte[] v) throws ASN1Exception;

	/**
	 * Writes the unused-bits count as the first content octet, before the bits.
	 */
	public void encodeBitString(ASN1BitString v) throws ASN1Exception;

	public void encodeNull() throws ASN1Exception;

	public void encodeObjectIdentifier(ASN1OID oid) throws ASN1Exception;

	/**
	 * Writes the date as a GeneralizedTime in UTC, YYYYMMDDHHMMSSZ.
	 */
	public void encodeGeneralizedTime(Date d) throws ASN1Exception;

	public void encodeUTF8String(String s) throws ASN1Exception;

	public void encodePrintableString(String s) throws ASN1Exception;

	/**
	 * Writes a complete encoded element as it is.
	 */
	public void encodeAny(byte[] tlv) throws ASN1Exception;

	/**
	 * Writes the complete element that v holds.
	 */
	public void encodeAny(ASN1Any v) throws ASN1Exception;
}
