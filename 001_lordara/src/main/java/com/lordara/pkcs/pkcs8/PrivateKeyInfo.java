package com.lordara.pkcs.pkcs8;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.useful.ASN1Object;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.Attribute;

import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Vector;

/**
 * PKCS#8 PrivateKeyInfo ::= SEQUENCE { version INTEGER, privateKeyAlgorithm AlgorithmIdentifier,
 * privateKey OCTET STRING, attributes [0] IMPLICIT SET OF Attribute OPTIONAL }
 */
public class PrivateKeyInfo extends ASN1Object {

	private int version;
	private AlgorithmID algorithm = new AlgorithmID();
	private byte[] privateKey;
	private Vector attributes = new Vector(1);

	public PrivateKeyInfo(byte[] der) throws ASN1Exception {
		decode(new DERDecoder(der));
	}

	/**
	 * Takes the PKCS#8 encoding of the key, with its attributes.
	 */
	public PrivateKeyInfo(PrivateKey key) throws ASN1Exception {
		this(key.getEncoded());
	}

	public void addAttribute(Attribute attr) {
		modified = true;
		attributes.addElement(attr);
	}

	/**
	 * Returns the attributes, as Attribute objects.
	 */
	public Vector getAttributes() {
		// Returns the held Vector itself, so changes made through it don't set modified the way
		// addAttribute does.
		return attributes;
	}

	/**
	 * Returns the name of the key algorithm, such as "RSA".
	 */
	public String getAlgName() {
		return algorithm.getAlgName();
	}

	/**
	 * Returns the content of privateKey, such as a DER RSAPrivateKey.
	 */
	public byte[] getPrivateKey() {
		return privateKey;
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int id = enc.encodeSequence();
		enc.encodeInteger(version);
		algorithm.encode(enc);
		enc.encodeOctetString(privateKey);
		// An empty list leaves the optional attributes field out entirely.
		if (attributes.size() > 0) {
			// DER wants the elements of a SET OF in ascending order of their encodings, compared
			// as unsigned bytes, so the attributes are sorted by encoding rather than kept in
			// insertion order.
			byte[][] sorted = new byte[attributes.size()][];
			for (int i = 0; i < sorted.length; i++)
				sorted[i] = ((Attribute) attributes.elementAt(i)).getEncoded();
			Arrays.sort(sorted, Arrays::compareUnsigned);
			// The implicit [0] replaces the universal tag, so writing the elements as a
			// sequence-of gives the same bytes the SET OF would.
			enc.nextIsImplicit(ASN1Tag.makeContextTag(0));
			int set = enc.encodeSequenceOf();
			for (int i = 0; i < sorted.length; i++)
				enc.encodeAny(sorted[i]);
			enc.endOf(set);
		}
		enc.endOf(id);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int id = dec.decodeSequence();
		version = dec.decodeIntegerAsInt();
		algorithm.decode(dec);
		privateKey = dec.decodeOctetString();
		// Cleared first so a decode into a used object doesn't keep the old attributes.
		attributes.removeAllElements();
		// The attributes are read only when the next field is the [0] one.
		if (!dec.nextIsOptional(ASN1Tag.makeContextTag(0))) {
			dec.nextIsImplicit(ASN1Tag.makeContextTag(0));
			int set = dec.decodeSequenceOf();
			while (!dec.endOf(set)) {
				Attribute attr = new Attribute();
				attr.decode(dec);
				attributes.addElement(attr);
			}
		}
		dec.endOf(id);
		modified = true;
	}
}
