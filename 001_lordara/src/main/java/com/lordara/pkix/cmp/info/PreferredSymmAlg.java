/*
 * Holds one AlgorithmID and uses its DER form as the info value. The no-argument constructor
 * starts from an empty AlgorithmID, which the setters fill by writing straight into the held
 * instance. getEncoded encodes that instance anew each time.
 */
package com.lordara.pkix.cmp.info;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;

/**
 * Preferred Symmetric Algorithm
 *
 */
public final class PreferredSymmAlg implements InfoTypeAndValueContent {
	
	public static final String OID = "1.3.6.1.5.5.7.4.4";
	
	private AlgorithmID algId;
	
	//////////////////////////////////////////////////////////////////////
	// Constructors
	//////////////////////////////////////////////////////////////////////
	
	public PreferredSymmAlg() {
		algId = new AlgorithmID();
	}
	
	public PreferredSymmAlg(AlgorithmID algorithm) {
		// A clone is stored, so this object and the argument refer to separate instances.
		algId = (AlgorithmID)algorithm.clone();
	}
	
	public PreferredSymmAlg(byte[] data) throws ASN1Exception {
		DERDecoder dec = new DERDecoder(data);
		algId = new AlgorithmID();
		// Decoding errors propagate as ASN1Exception rather than leaving a half-filled object in
		// use.
		algId.decode(dec);
	}
	
	public String getOID() {
		return OID;
	}
	
	/**
	 * ASN1Exception maps to null; any other exception is not caught here.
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
