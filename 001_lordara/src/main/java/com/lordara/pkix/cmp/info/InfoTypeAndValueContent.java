package com.lordara.pkix.cmp.info;

/**
 * The value of an InfoTypeAndValue of a general message.
 */
public interface InfoTypeAndValueContent {

	/**
	 * Returns the infoType OID.
	 */
	public String getOID();

	/**
	 * Returns the DER infoValue, or null if it cannot be encoded.
	 */
	public byte[] getEncoded();
}
