/*
 * Marks the implicit-confirm option, whose value is always the same fixed DER NULL.
 */
package com.lordara.pkix.cmp.info;

/**
 * Implicit Confirm
 *
 */
public final class ImplicitConfirm implements InfoTypeAndValueContent {

	public static final String OID = "1.3.6.1.5.5.7.4.13";

	private static final byte[] content = {0x05, 0x00}; // ASN1Null

	//////////////////////////////////////////////////////////////////////
	// Constructors
	//////////////////////////////////////////////////////////////////////

	public ImplicitConfirm() {
	}

	/**
	 * The bytes are ignored, since the content carries no data.
	 */
	public ImplicitConfirm(byte[] data) {
	}

	public String getOID() {
		return OID;
	}

	public byte[] getEncoded() {
		// Returns the shared static array itself rather than a copy.
		return content;
	}
}
