/*
 * Diffie-Hellman-based MAC parameters for CMP protection: a one-way-function AlgorithmID and a MAC
 * AlgorithmID, encoded as a SEQUENCE of the two in that order. The no-argument constructor fills
 * in fixed default algorithms. The byte-array constructor decodes DER input, keeps a copy as the
 * inherited encoded value and clears modified. Every setter sets modified again, and the
 * AlgorithmID getters return clones so callers cannot change the held identifiers.
 */
package com.lordara.pkix.cmp;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.useful.ASN1Object;
import com.lordara.asn1.useful.AlgorithmID;

import java.security.spec.AlgorithmParameterSpec;

/**
 * This class describes Diffie-Hellman based MAC algorithm parameter. These
 * parameters are used in CMP PKIProtection when the MAC algorithm is
 * Diffie-Hellman based.
 * 
 */
public class DHBMParameter extends ASN1Object implements AlgorithmParameterSpec {

	private static final String OID = "1.2.840.113533.7.66.30";
	private AlgorithmID owf = new AlgorithmID();
	private AlgorithmID mac = new AlgorithmID();

	public DHBMParameter() {
		owf.setAlgorithm("1.3.14.3.2.26"); // OWF_SHA1
		mac.setParameter(null);
		mac.setAlgorithm("1.3.6.1.5.5.8.1.2");
		mac.setParameter(null);
	}

	public DHBMParameter(byte[] enc) throws ASN1Exception {
		try {
			// The input is decoded before the copy is stored, so a parse failure ends construction
			// before encoded is set.
			DERDecoder dec = new DERDecoder(enc);
			decode(dec);
			// Copied so that later changes to the caller's array do not alter the stored encoding.
			encoded = enc.clone();
			modified = false;
		} catch (Throwable e) {
			// rethrow lets any Throwable, checked or not, propagate as the same object without
			// wrapping.
			throw rethrow(e);
		}
	}

	public void setOWF(AlgorithmID ai) {
		modified = true;
		// Cloned so that later changes to the caller's AlgorithmID do not reach this parameter.
		owf = (AlgorithmID) ai.clone();
	}

	public void setOWF(String alg) {
		modified = true;
		// Changes the held AlgorithmID in place, so a clone stored by setOWF(AlgorithmID) is
		// updated but the caller's original is not.
		owf.setAlgorithm(alg);
	}

	public void setMAC(AlgorithmID ai) {
		modified = true;
		mac = (AlgorithmID) ai.clone();
	}

	public void setMAC(String alg) {
		modified = true;
		mac.setAlgorithm(alg);
	}

	public AlgorithmID getOWF() {
		return (AlgorithmID) owf.clone();
	}

	public String getOWFAlg() {
		return owf.getAlg();
	}

	public String getOWFAlgName() {
		return owf.getAlgName();
	}

	public AlgorithmID getMAC() {
		return (AlgorithmID) mac.clone();
	}

	public String getMACAlg() {
		return mac.getAlg();
	}

	public String getMACAlgName() {
		return mac.getAlgName();
	}

	/***********************************************************************
	 * Overriding parent class methods
	 **********************************************************************/

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int id = enc.encodeSequence();
		owf.encode(enc);
		mac.encode(enc);
		enc.endOf(id);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int id = dec.decodeSequence();
		owf.decode(dec);
		mac.decode(dec);
		dec.endOf(id);
	}

	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Type erasure makes the cast unchecked, so the original throwable is thrown as is. The
		// declared RuntimeException return type only lets callers write "throw rethrow(e)".
		throw (T) thrown;
	}
}
