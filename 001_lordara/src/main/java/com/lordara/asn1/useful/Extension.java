package com.lordara.asn1.useful;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;

/**
 * Extension ::= SEQUENCE { extnID OBJECT IDENTIFIER, critical BOOLEAN DEFAULT FALSE,
 * extnValue OCTET STRING }. Subclasses give known extensions their readable form.
 */
public class Extension extends ASN1Object {

	/**
	 * DER BOOLEAN TRUE: tag 1, length 1, content 0xFF.
	 */
	private static final byte[] TRUE = { 0x01, 0x01, (byte) 0xFF };

	private ASN1OID extnID = new ASN1OID();
	private boolean critical;

	/**
	 * The content of extnValue.
	 */
	private byte[] value;

	public Extension() {
	}

	/**
	 * Constructs an extension.
	 * @param oid the extnID.
	 * @param extValue the encoded extnValue OCTET STRING, as getExtValue returns it.
	 */
	public Extension(String oid, boolean critical, byte[] extValue) throws ASN1Exception {
		extnID = new ASN1OID(oid);
		this.critical = critical;
		// Only the content is kept; extValue that is not an OCTET STRING makes this throw.
		value = new DERDecoder(extValue).decodeOctetString();
	}

	public String getOID() {
		return extnID.get();
	}

	public boolean isCritical() {
		return critical;
	}

	/**
	 * Returns the encoded extnValue OCTET STRING, the form X509Certificate.getExtensionValue
	 * returns.
	 */
	public byte[] getExtValue() {
		try {
			DEREncoder enc = new DEREncoder();
			enc.encodeOctetString(value);
			return enc.toByteArray();
		} catch (ASN1Exception e) {
			// null only when the content cannot be wrapped again.
			return null;
		}
	}

	/**
	 * Appends the OID, the criticality and the value in hex, indented by indent levels.
	 */
	public void toString(StringBuffer buf, int indent) {
		indent(buf, indent).append(extnID.getName()).append(critical ? " (critical)" : "").append(" :\n");
		indent(buf, indent + 1);
		for (int i = 0; i < value.length; i++)
			buf.append(Integer.toHexString((value[i] & 0xFF) | 0x100).substring(1));
		buf.append('\n');
	}

	protected static StringBuffer indent(StringBuffer buf, int indent) {
		for (int i = 0; i < indent; i++)
			buf.append("    ");
		return buf;
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int id = enc.encodeSequence();
		enc.encodeObjectIdentifier(extnID);
		// DER leaves out a DEFAULT value, so critical is written only when true.
		if (critical)
			enc.encodeAny(TRUE);
		enc.encodeOctetString(value);
		enc.endOf(id);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int id = dec.decodeSequence();
		extnID = dec.decodeObjectIdentifier();
		// 1: BOOLEAN
		critical = !dec.nextIsOptional(1) && dec.decodeAnyAsByteArray()[2] != 0;
		value = dec.decodeOctetString();
		dec.endOf(id);
		modified = true;
	}
}
