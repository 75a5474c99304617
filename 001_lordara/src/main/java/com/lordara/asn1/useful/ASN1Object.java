package com.lordara.asn1.useful;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DEREncoder;

/**
 * An ASN.1 value that keeps its last encoding. A subclass sets modified when it changes and may
 * store the bytes it was decoded from in encoded.
 */
public abstract class ASN1Object implements ASN1Type {

	/**
	 * True when the cached encoding no longer matches the value.
	 */
	protected boolean modified = true;

	/**
	 * The cached DER encoding.
	 */
	protected byte[] encoded;

	public ASN1Object() {
	}

	/**
	 * Returns the cached encoding while the value is unmodified, otherwise encodes it anew.
	 */
	public byte[] getEncoded() throws ASN1Exception {
		// A subclass that fills encoded and clears modified gets exactly those bytes back.
		if (!modified && encoded != null)
			return encoded;
		DEREncoder enc = new DEREncoder();
		encode(enc);
		// modified is not cleared here, so later calls keep encoding anew until a subclass clears
		// it.
		encoded = enc.toByteArray();
		return encoded;
	}
}
