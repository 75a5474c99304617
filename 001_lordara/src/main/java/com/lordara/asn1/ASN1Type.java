package com.lordara.asn1;

/**
 * A value that writes itself to an ASN1Encoder and reads itself from an ASN1Decoder.
 */
public interface ASN1Type {

	/**
	 * Writes this value at the encoder's current position.
	 */
	public void encode(ASN1Encoder enc) throws ASN1Exception;

	/**
	 * Reads this value from the decoder's current position.
	 */
	public void decode(ASN1Decoder dec) throws ASN1Exception;
}
