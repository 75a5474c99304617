package com.lordara.asn1;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Writes ASN.1 values in DER: definite lengths, minimal INTEGERs and single-octet tags.
 */
public class DEREncoder implements ASN1Encoder {

	/**
	 * The content written so far into the innermost open element, or the top level.
	 */
	private ByteArrayOutputStream out = new ByteArrayOutputStream();

	/**
	 * One entry an open element, innermost last: its tag and the buffer of its parent.
	 */
	private Vector open = new Vector();

	private int implicitTag = -1;

	public DEREncoder() {
	}

	/**
	 * Returns everything written; every element must be closed.
	 */
	public byte[] toByteArray() throws ASN1Exception {
		if (!open.isEmpty())
			throw new ASN1Exception("Element not closed");
		return out.toByteArray();
	}

	/**
	 * Ends the use of this encoder; arrays already returned stay as they are.
	 */
	public void finish() {
	}

	public int encodeSequence() throws ASN1Exception {
		return openElement(takeTag(0x30));
	}

	public int encodeSequenceOf() throws ASN1Exception {
		return encodeSequence();
	}

	public int encodeExplicit(int tag) throws ASN1Exception {
		return openElement(takeTag(tag | 0x20));
	}

	public void endOf(int handle) throws ASN1Exception {
		// Handles are stack depths, so only the innermost open element may be closed.
		if (handle != open.size() - 1)
			throw new ASN1Exception("Elements closed out of order");
		Object[] element = (Object[]) open.remove(handle);
		// The content is complete before its header is written, so its length is known; the
		// element then goes into the parent's buffer.
		byte[] content = out.toByteArray();
		out = (ByteArrayOutputStream) element[1];
		write(((Integer) element[0]).intValue(), content);
	}

	public void nextIsImplicit(int tag) {
		implicitTag = tag;
	}

	public void encodeChoice(int index, int[] taglist) {
	}

	public void encodeInteger(int v) throws ASN1Exception {
		encodeInteger(BigInteger.valueOf(v));
	}

	public void encodeInteger(BigInteger v) throws ASN1Exception {
		// BigInteger gives the minimal form DER needs: 128 becomes 0x00 0x80 and -1 becomes 0xFF.
		write(takeTag(2), v.toByteArray());
	}

	public void encodeOctetString(byte[] v) throws ASN1Exception {
		write(takeTag(4), v);
	}

	public void encodeBitString(ASN1BitString v) throws ASN1Exception {
		byte[] bytes = v.getAsByteArray();
		byte[] content = new byte[bytes.length + 1];
		content[0] = (byte) v.unusedBits;
		System.arraycopy(bytes, 0, content, 1, bytes.length);
		write(takeTag(3), content);
	}

	public void encodeNull() throws ASN1Exception {
		write(takeTag(5), new byte[0]);
	}

	/**
	 * Writes the arcs base 128; the first two are joined as 40 * first + second.
	 */
	public void encodeObjectIdentifier(ASN1OID oid) throws ASN1Exception {
		if (!ASN1OID.isOID(oid.get()))
			throw new ASN1Exception("Not an OID: " + oid.get());
		String[] arcs = oid.get().split("\\.");
		// A first arc of more than one digit is mapped to 3 so the check below rejects it.
		int first = (arcs[0].length() == 1) ? arcs[0].charAt(0) - '0' : 3;
		BigInteger second = new BigInteger(arcs[1]);
		// First arcs 0 and 1 allow second arcs 0 to 39; first arc 2 allows any second arc.
		if (first > 2 || (first < 2 && second.compareTo(BigInteger.valueOf(40)) >= 0))
			throw new ASN1Exception("Not an OID: " + oid.get());
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		// Example: 1.2.840 writes 40 * 1 + 2 = 42, then 840 as 0x86 0x48.
		writeArc(content, BigInteger.valueOf(40 * first).add(second));
		for (int i = 2; i < arcs.length; i++)
			writeArc(content, new BigInteger(arcs[i]));
		write(takeTag(6), content.toByteArray());
	}

	public void encodeGeneralizedTime(Date d) throws ASN1Exception {
		// Milliseconds are not written.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		write(takeTag(24), format.format(d).getBytes(StandardCharsets.US_ASCII));
	}

	public void encodeUTF8String(String s) throws ASN1Exception {
		write(takeTag(12), s.getBytes(StandardCharsets.UTF_8));
	}

	public void encodePrintableString(String s) throws ASN1Exception {
		// Characters outside ASCII are written as '?' by getBytes.
		write(takeTag(19), s.getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Writes a complete element; a pending implicit tag replaces its identifier octet.
	 */
	public void encodeAny(byte[] tlv) throws ASN1Exception {
		if (tlv == null || tlv.length < 2)
			throw new ASN1Exception("No element to write");
		if (implicitTag != -1) {
			// Copied, so the caller's array keeps its own identifier octet.
			tlv = tlv.clone();
			// The given element's constructed bit is kept under the implicit class and number.
			tlv[0] = (byte) takeTag(tlv[0] & 0x20);
		}
		out.write(tlv, 0, tlv.length);
	}

	/**
	 * Writes the element an ASN1Any holds; one that holds none writes nothing.
	 */
	public void encodeAny(ASN1Any v) throws ASN1Exception {
		if (v.getValue() != null)
			encodeAny(v.getValue());
	}

	/**
	 * Returns the complete encoding of one element.
	 */
	static byte[] toTLV(int tag, byte[] content) {
		ByteArrayOutputStream buf = new ByteArrayOutputStream(content.length + 6);
		buf.write(tag);
		int len = content.length;
		if (len < 0x80) {
			buf.write(len);
		} else {
			// Example: length 300 takes two octets, giving 0x82 0x01 0x2C.
			int n = (len > 0xFFFFFF) ? 4 : (len > 0xFFFF) ? 3 : (len > 0xFF) ? 2 : 1;
			buf.write(0x80 | n);
			for (int i = n - 1; i >= 0; i--)
				buf.write(len >>> (8 * i));
		}
		buf.write(content, 0, len);
		return buf.toByteArray();
	}

	/**
	 * Returns the tag to write: the universal one, or the class and number of a pending implicit
	 * tag with the constructed flag of the universal one. The pending tag is used up.
	 */
	private int takeTag(int universal) {
		int tag = universal;
		if (implicitTag != -1) {
			// Example: implicit [1] (0x81) on a SEQUENCE (0x30) gives 0xA1.
			tag = (implicitTag & 0xDF) | (universal & 0x20);
			implicitTag = -1;
		}
		return tag & 0xFF;
	}

	private int openElement(int tag) {
		open.addElement(new Object[] { Integer.valueOf(tag), out });
		out = new ByteArrayOutputStream();
		return open.size() - 1;
	}

	private void write(int tag, byte[] content) {
		byte[] tlv = toTLV(tag, content);
		out.write(tlv, 0, tlv.length);
	}

	private static void writeArc(ByteArrayOutputStream content, BigInteger arc) {
		// Zero still takes one group. 840 has 10 bits, so it takes two groups.
		int groups = Math.max(1, (arc.bitLength() + 6) / 7);
		for (int i = groups - 1; i >= 0; i--) {
			int b = arc.shiftRight(7 * i).intValue() & 0x7F;
			content.write(i > 0 ? b | 0x80 : b);
		}
	}
}
