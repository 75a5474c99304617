package com.lordara.asn1.useful;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;

/**
 * AlgorithmIdentifier ::= SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }
 */
public class AlgorithmID extends ASN1Object implements Cloneable {

	/**
	 * The complete encoding of a NULL parameter.
	 */
	private static final byte[] NULL = { 0x05, 0x00 };

	/**
	 * Digest and DSA, EC, DH and KCDSA identifiers carry no parameters; the RSA ones carry NULL.
	 */
	public static final AlgorithmID SHA1 = new AlgorithmID("1.3.14.3.2.26", null);
	public static final AlgorithmID SHA256 = new AlgorithmID("2.16.840.1.101.3.4.2.1", null);
	public static final AlgorithmID SHA1WithRSA = new AlgorithmID("1.2.840.113549.1.1.5", NULL);
	public static final AlgorithmID SHA256WithRSA = new AlgorithmID("1.2.840.113549.1.1.11", NULL);
	public static final AlgorithmID SHA384WithRSA = new AlgorithmID("1.2.840.113549.1.1.12", NULL);
	public static final AlgorithmID SHA512WithRSA = new AlgorithmID("1.2.840.113549.1.1.13", NULL);
	public static final AlgorithmID rsaEncryption = new AlgorithmID("1.2.840.113549.1.1.1", NULL);
	public static final AlgorithmID dsa = new AlgorithmID("1.2.840.10040.4.1", null);
	public static final AlgorithmID ecPublicKey = new AlgorithmID("1.2.840.10045.2.1", null);
	public static final AlgorithmID dhPublicKey = new AlgorithmID("1.2.840.10046.2.1", null);
	public static final AlgorithmID kcdsa1 = new AlgorithmID("1.2.410.200004.1.21", null);

	private ASN1OID algorithm;

	/**
	 * The complete encoding of the parameters, or null when they are absent.
	 */
	private byte[] parameter;

	/**
	 * Constructs an empty identifier, filled by decode or setAlgorithm.
	 */
	public AlgorithmID() {
		algorithm = new ASN1OID();
	}

	/**
	 * Constructs an identifier without parameters.
	 * @param oidOrName a dotted-decimal OID or an algorithm name of the OIDDictionary.
	 */
	public AlgorithmID(String oidOrName) {
		this(oidOrName, null);
	}

	/**
	 * Constructs an identifier.
	 * @param oidOrName a dotted-decimal OID or an algorithm name of the OIDDictionary.
	 * @param derParams the complete encoding of the parameters, or null for none.
	 */
	public AlgorithmID(String oidOrName, byte[] derParams) {
		algorithm = new ASN1OID(oidOrName);
		parameter = derParams;
	}

	/**
	 * Returns the dotted-decimal OID.
	 */
	public String getAlg() {
		return algorithm.get();
	}

	/**
	 * Returns the algorithm name that the providers know, or the OID if it has none.
	 */
	public String getAlgName() {
		return algorithm.getName();
	}

	/**
	 * Returns the complete encoding of the parameters, or null when they are absent or NULL.
	 */
	public byte[] getParameter() {
		// Any two-octet element with tag 0x05 counts as NULL, so callers see absent and NULL
		// parameters alike as null.
		if (parameter == null || (parameter.length == 2 && parameter[0] == NULL[0]))
			return null;
		return parameter;
	}

	public void setAlgorithm(String oidOrName) {
		modified = true;
		algorithm.set(oidOrName);
	}

	public void setAlgorithm(ASN1OID oid) {
		modified = true;
		algorithm.set(oid);
	}

	/**
	 * Sets the complete encoding of the parameters; null leaves them out.
	 */
	public void setParameter(byte[] derParamsOrNull) {
		modified = true;
		parameter = derParamsOrNull;
	}

	public Object clone() {
		// The parameter array is copied and the OID is set again from its dotted form, so the
		// clone shares neither with this object and starts with no cached encoding.
		return new AlgorithmID(getAlg(), (parameter == null) ? null : parameter.clone());
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int id = enc.encodeSequence();
		enc.encodeObjectIdentifier(algorithm);
		// A null parameter writes no element, while NULL writes 0x05 0x00; both forms occur in the
		// constants above.
		if (parameter != null)
			enc.encodeAny(parameter);
		enc.endOf(id);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int id = dec.decodeSequence();
		algorithm = dec.decodeObjectIdentifier();
		// The first endOf only tests for a parameter, which is kept as its complete element; the
		// second closes the sequence after it has been read.
		parameter = dec.endOf(id) ? null : dec.decodeAnyAsByteArray();
		dec.endOf(id);
		// Set so that getEncoded encodes the decoded value anew instead of reusing an older cache.
		modified = true;
	}
}
