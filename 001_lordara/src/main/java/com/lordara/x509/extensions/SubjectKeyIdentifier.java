package com.lordara.x509.extensions;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.useful.Extension;

/**
 * The SubjectKeyIdentifier extension, 2.5.29.14: KeyIdentifier ::= OCTET STRING
 */
public class SubjectKeyIdentifier extends Extension {

	public static final String OID = "2.5.29.14";

	private byte[] kid;

	/**
	 * Constructs the extension from its encoded extnValue OCTET STRING, the form that
	 * X509Certificate.getExtensionValue returns.
	 */
	public SubjectKeyIdentifier(byte[] extValue) throws ASN1Exception {
		super(OID, false, extValue);
		// There are two OCTET STRING layers: the extnValue wrapper, then the KeyIdentifier inside
		// it.
		kid = new DERDecoder(new DERDecoder(extValue).decodeOctetString()).decodeOctetString();
	}

	/**
	 * Returns the key identifier.
	 */
	public byte[] getKID() {
		return kid;
	}

	public void toString(StringBuffer buf, int indent) {
		indent(buf, indent).append("Subject Key Identifier :\n");
		indent(buf, indent + 1);
		// Adding 0x100 keeps two hex digits: 0x0a becomes "10a", which prints as "0a".
		for (int i = 0; i < kid.length; i++)
			buf.append(Integer.toHexString((kid[i] & 0xFF) | 0x100).substring(1));
		buf.append('\n');
	}
}
