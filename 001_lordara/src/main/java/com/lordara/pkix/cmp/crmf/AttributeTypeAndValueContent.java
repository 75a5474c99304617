package com.lordara.pkix.cmp.crmf;

import com.lordara.asn1.ASN1Exception;

/**
 * The value of an AttributeTypeAndValue.
 */
public interface AttributeTypeAndValueContent {

	/**
	 * Returns the encoded value that goes into the AttributeTypeAndValue.
	 */
	public byte[] getEncoded() throws ASN1Exception;
}
