package com.lordara.asn1.useful;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Tag;

import java.net.URL;

/**
 * X.509 GeneralName, a CHOICE. rfc822Name [1], dNSName [2] and uniformResourceIdentifier [6] are
 * held as strings, directoryName [4] as a Name; other choices are kept as their encoding. A null
 * name is written as the empty directoryName.
 */
public class GeneralName extends ASN1Object {

	private static final int RFC822_NAME = 1;
	private static final int DNS_NAME = 2;
	private static final int DIRECTORY_NAME = 4;
	private static final int URI = 6;

	/**
	 * The choice, or -1 for a null name.
	 */
	private int tag = -1;

	/**
	 * A String, a Name, or for other choices the complete encoding.
	 */
	private Object value;

	/**
	 * Constructs a null name.
	 */
	public GeneralName() {
	}

	/**
	 * Constructs a directoryName from "DN:" and the string form of a Name.
	 */
	public GeneralName(String spec) {
		// Only the "DN:" form is accepted, such as "DN:C=KR, CN=Name"; the text after the prefix
		// is parsed as a Name.
		if (!spec.startsWith("DN:"))
			throw new IllegalArgumentException("Unsupported name: " + spec);
		set(DIRECTORY_NAME, spec.substring(3));
	}

	/**
	 * Sets the choice tag to value; for directoryName the value is the string form of a Name.
	 */
	public void set(int tag, String value) {
		modified = true;
		this.tag = tag;
		// For other choices the string is kept as given and written under the choice as implicit
		// tag.
		this.value = (tag == DIRECTORY_NAME) ? (Object) new Name(value) : value;
	}

	public void set(Name dn) {
		modified = true;
		tag = DIRECTORY_NAME;
		value = dn;
	}

	public void set(URL url) {
		set(URI, url.toString());
	}

	public void setNull() {
		modified = true;
		tag = -1;
		value = null;
	}

	public boolean isNullName() {
		return tag == -1;
	}

	/**
	 * Returns the name as text; a choice kept as its encoding shows only its tag.
	 */
	public String toString() {
		return (value instanceof byte[]) ? "[" + tag + "]" : String.valueOf(value);
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		if (tag == -1 || tag == DIRECTORY_NAME) {
			// directoryName is EXPLICIT because Name is a CHOICE; a null name writes [4] around an
			// empty RDNSequence, which decodes back as a directoryName, not as null.
			int id = enc.encodeExplicit(ASN1Tag.makeContextTag(DIRECTORY_NAME));
			((tag == -1) ? new Name() : (Name) value).encode(enc);
			enc.endOf(id);
		} else if (value instanceof String) {
			// An IA5String has the octets of a PrintableString, and the implicit tag hides the type.
			enc.nextIsImplicit(ASN1Tag.makeContextTag(tag));
			enc.encodePrintableString((String) value);
		} else {
			// Other choices are written back exactly as they were read.
			enc.encodeAny((byte[]) value);
		}
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		modified = true;
		int next = dec.peekNextTag();
		// 0x80 is the context-specific class; every GeneralName choice carries such a tag.
		if (ASN1Tag.getTagClass(next) != 0x80)
			throw new ASN1Exception("Invalid GeneralName tag");
		tag = ASN1Tag.getTagNumber(next);
		if (tag == DIRECTORY_NAME) {
			int id = dec.decodeExplicit(ASN1Tag.makeContextTag(DIRECTORY_NAME));
			Name dn = new Name();
			dn.decode(dec);
			dec.endOf(id);
			value = dn;
		} else if (tag == RFC822_NAME || tag == DNS_NAME || tag == URI) {
			// The implicit tag stands in for the string type, so the octets are read as text.
			dec.nextIsImplicit(next);
			value = dec.decodePrintableString();
		} else {
			value = dec.decodeAnyAsByteArray();
		}
	}
}
