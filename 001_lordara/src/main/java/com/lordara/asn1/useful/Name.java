package com.lordara.asn1.useful;

import com.lordara.asn1.ASN1Any;
import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.DEREncoder;

import java.security.Principal;
import java.util.Arrays;
import java.util.Vector;

/**
 * An X.501 distinguished name, an RDNSequence. Its string form lists the RDNs in encoding order,
 * with upper-case short keys and ", " between them, such as "C=KR, O=Org, OU=Unit, CN=Name";
 * the string constructor reads that form back.
 */
public class Name extends ASN1Object implements Principal {

	/**
	 * Short keys for toString and parsing; an attribute outside this table appears as its dotted
	 * OID.
	 */
	private static final String[][] KEYS = {
		{ "C", "2.5.4.6" }, { "O", "2.5.4.10" }, { "OU", "2.5.4.11" }, { "CN", "2.5.4.3" },
		{ "L", "2.5.4.7" }, { "ST", "2.5.4.8" }, { "SERIALNUMBER", "2.5.4.5" },
		{ "E", "1.2.840.113549.1.9.1" },
	};

	/**
	 * One Vector an RDN; each holds the AVAs of the RDN as { ASN1OID type, byte[] value }, the
	 * value being the complete encoding.
	 */
	private Vector rdns = new Vector();

	/**
	 * Constructs an empty DN.
	 */
	public Name() {
	}

	public Name(String dn) {
		set(dn);
	}

	/**
	 * Replaces the DN with the one of the string form.
	 */
	public void set(String dn) {
		modified = true;
		rdns.removeAllElements();
		StringBuffer part = new StringBuffer();
		Vector rdn = new Vector();
		// The loop runs one past the end with a virtual ',' so the last RDN is flushed.
		for (int i = 0; i <= dn.length(); i++) {
			char c = (i < dn.length()) ? dn.charAt(i) : ',';
			// A backslash takes the next character literally; a trailing backslash stays as
			// itself.
			if (c == '\\' && i + 1 < dn.length()) {
				part.append(dn.charAt(++i));
			} else if (c == ',' || c == '+') {
				if (part.toString().trim().length() > 0)
					rdn.addElement(parseAVA(part.toString()));
				part.setLength(0);
				if (c == ',' && !rdn.isEmpty()) {
					rdns.addElement(rdn);
					rdn = new Vector();
				}
			} else {
				part.append(c);
			}
		}
	}

	public boolean isNullDN() {
		return rdns.isEmpty();
	}

	public void clear() {
		modified = true;
		rdns.removeAllElements();
	}

	public String getName() {
		return toString();
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < rdns.size(); i++) {
			Vector rdn = (Vector) rdns.elementAt(i);
			for (int j = 0; j < rdn.size(); j++) {
				Object[] ava = (Object[]) rdn.elementAt(j);
				// ", " goes before each RDN but the first, "+" between the AVAs of one RDN.
				buf.append((i == 0 && j == 0) ? "" : (j == 0) ? ", " : "+");
				buf.append(keyOf((ASN1OID) ava[0])).append('=');
				String value = valueOf((byte[]) ava[1]);
				for (int k = 0; k < value.length(); k++) {
					// Escaping the three separators lets set split the string at the same places.
					if (",+\\".indexOf(value.charAt(k)) >= 0)
						buf.append('\\');
					buf.append(value.charAt(k));
				}
			}
		}
		return buf.toString();
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int id = enc.encodeSequenceOf();
		for (int i = 0; i < rdns.size(); i++) {
			Vector rdn = (Vector) rdns.elementAt(i);
			Vector avas = new Vector(rdn.size());
			for (int j = 0; j < rdn.size(); j++) {
				Object[] ava = (Object[]) rdn.elementAt(j);
				DEREncoder avaEnc = new DEREncoder();
				int seq = avaEnc.encodeSequence();
				avaEnc.encodeObjectIdentifier((ASN1OID) ava[0]);
				avaEnc.encodeAny((byte[]) ava[1]);
				avaEnc.endOf(seq);
				avas.addElement(avaEnc.toByteArray());
			}
			encodeSet(enc, avas);
		}
		enc.endOf(id);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		modified = true;
		rdns.removeAllElements();
		int id = dec.decodeSequenceOf();
		while (!dec.endOf(id)) {
			// Each RDN is a SET, tag 17, read with the SEQUENCE OF decoder.
			dec.nextIsImplicit(17);
			int set = dec.decodeSequenceOf();
			Vector rdn = new Vector(1);
			while (!dec.endOf(set)) {
				int seq = dec.decodeSequence();
				// The value is kept as its complete encoding, so its string type survives
				// re-encoding.
				rdn.addElement(new Object[] { dec.decodeObjectIdentifier(), dec.decodeAnyAsByteArray() });
				dec.endOf(seq);
			}
			rdns.addElement(rdn);
		}
	}

	/**
	 * Writes a SET OF, the universal tag 17, with its elements in DER order.
	 * @param elements the complete encoding of each element.
	 */
	static void encodeSet(ASN1Encoder enc, Vector elements) throws ASN1Exception {
		byte[][] sorted = (byte[][]) elements.toArray(new byte[elements.size()][]);
		// DER orders SET OF elements by their encodings compared as unsigned octets;
		// compareUnsigned also puts a prefix before the longer array.
		Arrays.sort(sorted, Arrays::compareUnsigned);
		enc.nextIsImplicit(17);
		int set = enc.encodeSequenceOf();
		for (int i = 0; i < sorted.length; i++)
			enc.encodeAny(sorted[i]);
		enc.endOf(set);
	}

	/**
	 * Reads a SET OF and returns the complete encoding of each element.
	 */
	static Vector decodeSet(ASN1Decoder dec) throws ASN1Exception {
		Vector elements = new Vector(1);
		dec.nextIsImplicit(17);
		int set = dec.decodeSequenceOf();
		while (!dec.endOf(set))
			elements.addElement(dec.decodeAnyAsByteArray());
		return elements;
	}

	/**
	 * Reads key=value; the value of E becomes an IA5String, any other a PrintableString when it
	 * can and a UTF8String otherwise.
	 */
	private static Object[] parseAVA(String text) {
		int eq = text.indexOf('=');
		if (eq < 0)
			throw new IllegalArgumentException("Not an attribute: " + text);
		String key = text.substring(0, eq).trim();
		String value = text.substring(eq + 1).trim();
		// A key missing from KEYS must itself be a dotted OID, such as "1.2.3=value".
		String oid = key;
		for (int i = 0; i < KEYS.length; i++) {
			if (KEYS[i][0].equalsIgnoreCase(key))
				oid = KEYS[i][1];
		}
		if (!ASN1OID.isOID(oid))
			throw new IllegalArgumentException("Unknown attribute: " + key);
		// 19 is PrintableString, 12 UTF8String, 22 IA5String; the pattern is the PrintableString
		// character set.
		int type = value.matches("[A-Za-z0-9 '()+,\\-./:=?]*") ? 19 : 12;
		if (oid.equals("1.2.840.113549.1.9.1"))
			type = 22;
		ASN1Any any = new ASN1Any();
		try {
			any.setString(value, type);
		} catch (ASN1Exception e) {
			throw new IllegalArgumentException(e.getMessage());
		}
		// The AVA as rdns holds it: { ASN1OID, complete value encoding }.
		return new Object[] { new ASN1OID(oid), any.getValue() };
	}

	private static String keyOf(ASN1OID oid) {
		for (int i = 0; i < KEYS.length; i++) {
			if (KEYS[i][1].equals(oid.get()))
				return KEYS[i][0];
		}
		// Without a short key the dotted OID is shown, which parseAVA also accepts.
		return oid.get();
	}

	private static String valueOf(byte[] tlv) {
		ASN1Any any = new ASN1Any();
		any.setValue(tlv);
		try {
			return any.getValueAsString();
		} catch (ASN1Exception e) {
			// A value that is not a string shows as "#" and the hex of its complete encoding.
			StringBuffer hex = new StringBuffer("#");
			for (int i = 0; i < tlv.length; i++)
				hex.append(Integer.toHexString((tlv[i] & 0xFF) | 0x100).substring(1));
			return hex.toString();
		}
	}
}
