/*
 * Reads DER from one byte array with a cursor, pos, that only moves forward. decodeSequence and
 * decodeExplicit record the end offset of the element they enter and push its handle onto open.
 * limit() gives the end of the innermost open element, so readHeader, nextIsOptional and
 * peekNextTag never look past it. endOf closes a handle once pos reaches its end. A tag set by
 * nextIsImplicit replaces the expected tag for the next header read only, and lastTag keeps the
 * identifier octet that ASN1Any uses to pick a charset.
 */
package com.lordara.asn1;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Reads ASN.1 values from DER. Lengths must be definite and tags single octets.
 */
public class DERDecoder implements ASN1Decoder {

	/**
	 * The array is used as given. pos is the index of the next unread octet.
	 */
	private byte[] data;
	private int pos;

	/**
	 * The end offset of every element entered, by handle.
	 */
	private Vector ends = new Vector();

	/**
	 * The handles of the elements entered and not yet found used up, innermost last.
	 */
	private Vector open = new Vector();

	/**
	 * -1 means none is pending; readHeader clears it after one use.
	 */
	private int implicitTag = -1;

	/**
	 * The identifier octet of the element last read.
	 */
	int lastTag;

	public DERDecoder(byte[] der) throws ASN1Exception {
		if (der == null)
			throw new ASN1Exception("No data to decode");
		data = der;
	}

	public int decodeSequence() throws ASN1Exception {
		return enter(0x30);
	}

	public int decodeSequenceOf() throws ASN1Exception {
		return decodeSequence();
	}

	public int decodeExplicit(int tag) throws ASN1Exception {
		// Setting 0x20 asks for the constructed form, but ASN1Tag.matches ignores that bit, so the
		// primitive form passes too.
		return enter(tag | 0x20);
	}

	/**
	 * A handle found used up is closed together with the elements entered after it, so that the
	 * elements around it are read next.
	 */
	public boolean endOf(int handle) throws ASN1Exception {
		// While pos is short of the end, nothing changes.
		if (pos < ((Integer) ends.elementAt(handle)).intValue())
			return false;
		// A handle already closed, directly or with an outer one, gives -1 and leaves open alone.
		// A repeated endOf, as in AlgorithmID.decode, just returns true again.
		int i = open.indexOf(Integer.valueOf(handle));
		if (i >= 0)
			open.setSize(i);
		return true;
	}

	public void nextIsImplicit(int tag) {
		implicitTag = tag;
	}

	public boolean nextIsOptional(int tag) throws ASN1Exception {
		// Every end that enter records was checked against its enclosing limit, so pos < limit()
		// means data[pos] exists.
		return pos >= limit() || !ASN1Tag.matches(data[pos] & 0xFF, tag);
	}

	public int peekNextTag() throws ASN1Exception {
		return (pos >= limit()) ? 0 : data[pos] & 0xFF;
	}

	public int decodeChoice(int[] taglist) throws ASN1Exception {
		int next = peekNextTag();
		for (int i = 0; i < taglist.length; i++) {
			// next is 0 at the end of the element, so nothing matches there. Entries are tried in
			// order and the first match wins.
			if (next != 0 && ASN1Tag.matches(next, taglist[i]))
				return taglist[i];
		}
		return 0;
	}

	public int decodeIntegerAsInt() throws ASN1Exception {
		BigInteger v = decodeInteger();
		// For example, 2^31 has bitLength 32 and is refused, while -2^31 has bitLength 31 and
		// fits.
		if (v.bitLength() > 31)
			throw new ASN1Exception("INTEGER does not fit in an int");
		return v.intValue();
	}

	public BigInteger decodeInteger() throws ASN1Exception {
		byte[] content = decodeContent(2);
		if (content.length == 0)
			throw new ASN1Exception("Empty INTEGER");
		return new BigInteger(content);
	}

	public byte[] decodeOctetString() throws ASN1Exception {
		return decodeContent(4);
	}

	public ASN1BitString decodeBitString() throws ASN1Exception {
		byte[] content = decodeContent(3);
		// The first octet counts the unused bits, 0 to 7; a negative byte means 0x80 or more. An
		// empty bit string must say 0.
		if (content.length == 0 || content[0] < 0 || content[0] > 7 || (content.length == 1 && content[0] != 0))
			throw new ASN1Exception("Invalid BIT STRING");
		byte[] bytes = new byte[content.length - 1];
		System.arraycopy(content, 1, bytes, 0, bytes.length);
		return new ASN1BitString(content[0], bytes);
	}

	public void decodeNull() throws ASN1Exception {
		if (decodeContent(5).length != 0)
			throw new ASN1Exception("Invalid NULL");
	}

	public ASN1OID decodeObjectIdentifier() throws ASN1Exception {
		byte[] content = decodeContent(6);
		// A set high bit in the last octet would leave an arc unfinished.
		if (content.length == 0 || (content[content.length - 1] & 0x80) != 0)
			throw new ASN1Exception("Invalid OBJECT IDENTIFIER");
		StringBuffer buf = new StringBuffer();
		BigInteger arc = BigInteger.ZERO;
		for (int i = 0; i < content.length; i++) {
			// Each octet adds 7 bits; a set high bit means the arc goes on.
			arc = arc.shiftLeft(7).or(BigInteger.valueOf(content[i] & 0x7F));
			if ((content[i] & 0x80) != 0)
				continue;
			if (buf.length() == 0) {
				// The first subidentifier joins two arcs: below 40 gives 0, below 80 gives 1,
				// anything else 2. For example, 42 reads as 1.2 and 96 as 2.16. Over 7 bits means
				// at least 128, always arc 2, and avoids intValue on a huge value.
				int first = (arc.bitLength() > 7) ? 2 : Math.min(arc.intValue() / 40, 2);
				buf.append(first).append('.').append(arc.subtract(BigInteger.valueOf(40 * first)));
			} else {
				buf.append('.').append(arc);
			}
			arc = BigInteger.ZERO;
		}
		return new ASN1OID(buf.toString());
	}

	/**
	 * Reads YYYYMMDDHHMMSS, optional fractional seconds and Z.
	 */
	public Date decodeGeneralizedTime() throws ASN1Exception {
		String s = new String(decodeContent(24), StandardCharsets.US_ASCII);
		if (s.length() < 15 || !s.endsWith("Z"))
			throw new ASN1Exception("Invalid GeneralizedTime: " + s);
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Non-lenient parsing refuses out-of-range fields such as a thirteenth month.
		format.setLenient(false);
		try {
			long time = format.parse(s.substring(0, 14)).getTime();
			if (s.length() > 15) {
				// Fraction digits are padded with zeros and cut to three to give milliseconds. For
				// example, .5 becomes 500 and .12345 becomes 123.
				String fraction = (s.substring(15, s.length() - 1) + "000").substring(0, 3);
				if (s.charAt(14) != '.' || !fraction.matches("[0-9]+"))
					throw new ASN1Exception("Invalid GeneralizedTime: " + s);
				time += Integer.parseInt(fraction);
			}
			return new Date(time);
		} catch (ParseException e) {
			throw new ASN1Exception(e);
		}
	}

	public String decodeUTF8String() throws ASN1Exception {
		return new String(decodeContent(12), StandardCharsets.UTF_8);
	}

	public String decodeUTF8StringBadEncoding(String fallbackCharset) throws ASN1Exception {
		byte[] content = decodeContent(12);
		try {
			// A fresh decoder reports malformed input instead of replacing it, which is what
			// triggers the fallback. decodeUTF8String replaces bad octets silently instead.
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(content)).toString();
		} catch (CharacterCodingException e) {
			try {
				return new String(content, fallbackCharset);
			} catch (Exception e2) {
				// An unknown charset name ends up here.
				throw new ASN1Exception(e2);
			}
		}
	}

	public String decodePrintableString() throws ASN1Exception {
		return new String(decodeContent(19), StandardCharsets.US_ASCII);
	}

	public ASN1Any decodeAny() throws ASN1Exception {
		ASN1Any any = new ASN1Any();
		any.setValue(decodeAnyAsByteArray());
		return any;
	}

	public byte[] decodeAnyAsByteArray() throws ASN1Exception {
		// The start is taken before the header so that the result holds the identifier and length
		// octets as well.
		int start = pos;
		// -1 accepts any tag, but a pending implicit tag is still checked and used up.
		int len = readHeader(-1);
		pos += len;
		byte[] tlv = new byte[pos - start];
		System.arraycopy(data, start, tlv, 0, tlv.length);
		return tlv;
	}

	/**
	 * Reads the next element and returns its content octets.
	 * @param universal the expected universal tag, or -1 for any tag.
	 */
	byte[] decodeContent(int universal) throws ASN1Exception {
		int len = readHeader(universal);
		byte[] content = new byte[len];
		System.arraycopy(data, pos, content, 0, len);
		pos += len;
		return content;
	}

	/**
	 * Returns the end of the innermost element entered and not used up.
	 */
	private int limit() {
		if (open.isEmpty())
			return data.length;
		return ((Integer) ends.elementAt(((Integer) open.lastElement()).intValue())).intValue();
	}

	private int enter(int universal) throws ASN1Exception {
		int len = readHeader(universal);
		// The handle is the index into ends. Handles rise with each element entered and are never
		// reused.
		ends.addElement(Integer.valueOf(pos + len));
		open.addElement(Integer.valueOf(ends.size() - 1));
		return ends.size() - 1;
	}

	/**
	 * Reads an identifier and a length and leaves the position at the content. The expected tag
	 * is the universal one, or a pending implicit tag, which is used up; -1 accepts any tag.
	 * @return the content length.
	 */
	private int readHeader(int universal) throws ASN1Exception {
		int expected = universal;
		if (implicitTag != -1) {
			expected = implicitTag;
			implicitTag = -1;
		}
		int end = limit();
		if (pos >= end)
			throw new ASN1Exception("Unexpected end of data");
		int tag = data[pos++] & 0xFF;
		if ((tag & 0x1F) == 0x1F)
			throw new ASN1Exception("Multi-octet tags are not supported");
		if (expected != -1 && !ASN1Tag.matches(tag, expected))
			throw new ASN1Exception("Unexpected tag 0x" + Integer.toHexString(tag));
		if (pos >= end)
			throw new ASN1Exception("Missing length");
		int len = data[pos++] & 0xFF;
		// The long form takes 1 to 4 length octets. For example, 0x82 0x01 0x00 gives 256. 0x80
		// and anything above 0x84 fail below.
		if (len > 0x80 && len <= 0x84) {
			int n = len & 0x7F;
			if (pos + n > end)
				throw new ASN1Exception("Missing length");
			len = 0;
			for (int i = 0; i < n; i++)
				len = (len << 8) | (data[pos++] & 0xFF);
		} else if (len >= 0x80) {
			throw new ASN1Exception("Unsupported length form");
		}
		// Four length octets with the top bit set shift into a negative int, which this catches.
		if (len < 0 || len > end - pos)
			throw new ASN1Exception("Length exceeds the data");
		// This is set only once every check has passed.
		lastTag = tag;
		return len;
	}
}
