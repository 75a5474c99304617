/*
 * Carries one AlgorithmID and uses its DER form as the info value. The accessors and setters all
 * delegate to the held instance, and getEncoded re-encodes it on every call. Changes made through
 * the setters therefore appear in the next encoding.
 */
package com.lordara.pkix.cmp.info;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;

/**
 * Key Pair Parameter Response
 *
 */
public final class KeyPairParamRep implements InfoTypeAndValueContent {
	
	public static final String OID = "1.3.6.1.5.5.7.4.11";
	
	private AlgorithmID algId;
	
	//////////////////////////////////////////////////////////////////////
	// Constructors
	//////////////////////////////////////////////////////////////////////
	
	public KeyPairParamRep() {
		algId = new AlgorithmID();
	}
	
	public KeyPairParamRep(AlgorithmID algorithm) {
		// Keeps a clone, so later changes to the caller's AlgorithmID go to a separate instance.
		algId = (AlgorithmID)algorithm.clone();
	}
	
	public KeyPairParamRep(byte[] data) throws ASN1Exception {
		DERDecoder dec = new DERDecoder(data);
		algId = new AlgorithmID();
		// A malformed input propagates as ASN1Exception from the constructor.
		algId.decode(dec);
	}
	
	public String getOID() {
		return OID;
	}
	
	/**
	 * Only ASN1Exception becomes null; any other runtime exception passes to the caller.
	 */
	public byte[] getEncoded() {
		try {
			DEREncoder enc = new DEREncoder();
			algId.encode(enc);
			return enc.toByteArray();
		} catch (ASN1Exception e) {
			return null;
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	// Public Methods
	//////////////////////////////////////////////////////////////////////
	
	public String getAlgName() { return algId.getAlgName(); }
	public String getAlg() { return algId.getAlg(); }
	public byte[] getParameter() { return algId.getParameter(); }
	public void setAlgorithm(String alg) { algId.setAlgorithm(alg); }
	public void setAlgorithm(ASN1OID oid) { algId.setAlgorithm(oid); }
	public void setParameter(byte[] data) { algId.setParameter(data); }
}
