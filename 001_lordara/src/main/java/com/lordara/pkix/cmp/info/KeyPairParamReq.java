/*
 * Carries a single algorithm OBJECT IDENTIFIER, encoded on its own as a DER OID with no
 * surrounding SEQUENCE. It is built from an ASN1OID, such as one of the ready-made constants
 * below, or decoded from bytes.
 */
package com.lordara.pkix.cmp.info;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;

/**
 * Key Pair Parameter Request
 *
 */
public final class KeyPairParamReq implements InfoTypeAndValueContent {
	
	public static final String OID = "1.3.6.1.5.5.7.4.10";
	
	/**
	 * Public OID constants, named by algorithm, for passing to the ASN1OID constructor of this
	 * class.
	 */
	public static final ASN1OID rsa = new ASN1OID("1.2.840.113549.1.1.1");
	public static final ASN1OID dsa = new ASN1OID("1.2.840.10040.4.1");
	public static final ASN1OID dh = new ASN1OID("1.2.840.10046.2.1");
	public static final ASN1OID ec = new ASN1OID("1.2.840.10045.2.1");
	public static final ASN1OID kcdsa = new ASN1OID("1.2.410.200004.1.21");
	
	private ASN1OID oid;
	
	//////////////////////////////////////////////////////////////////////
	// Constructors
	//////////////////////////////////////////////////////////////////////
	
	public KeyPairParamReq(ASN1OID oid) {
		// Stored as given. If it is null, the getters throw NullPointerException.
		this.oid = oid;
	}
	
	public KeyPairParamReq(byte[] data) throws ASN1Exception {
		DERDecoder dec = new DERDecoder(data);
		oid = dec.decodeObjectIdentifier();
	}
	
	public String getOID() {
		return OID;
	}
	
	/**
	 * Re-encoded on each call; returns null if the encoder throws ASN1Exception.
	 */
	public byte[] getEncoded() {
		try {
			DEREncoder enc = new DEREncoder();
			enc.encodeObjectIdentifier(oid);
			return enc.toByteArray();
		} catch (ASN1Exception e) {
			return null;
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	// Public Methods
	//////////////////////////////////////////////////////////////////////
	
	public String getAlgName() { return oid.getName(); }
	public String getAlgOID() { return oid.get(); }
}
