/*
 * Records which of three key pair families (RSA, EC and DH) are offered, and moves that set to and
 * from a DER SEQUENCE of AlgorithmIDs. Setters and clear mark the cached bytes stale, and
 * getEncoded rebuilds them on demand through encode. The byte constructor keeps a copy of its
 * input as the cache.
 */
package com.lordara.pkix.cmp.info;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;

/**
 * Key Encryption Key Pair Types
 *
 */
public final class EncKeyPairTypes implements InfoTypeAndValueContent {

	public static final String OID = "1.3.6.1.5.5.7.4.3";
	boolean flag_RSA, flag_EC, flag_DH;
	/**
	 * Cached encoding; null means it must be rebuilt. getEncoded returns this array itself, so
	 * callers should not write into it.
	 */
	byte[] encoded;

    //////////////////////////////////////////////////////////////////////
    // Constructors
    //////////////////////////////////////////////////////////////////////

	public EncKeyPairTypes() {
	}

    public EncKeyPairTypes(byte[] data) throws ASN1Exception {
		DERDecoder dec = new DERDecoder(data);
		decode(dec);
		// Cached only after decode succeeds, so getEncoded returns the input bytes unchanged until
		// a setter runs.
		encoded = data.clone();
	}

	public String getOID() {
		return OID;
	}

    //////////////////////////////////////////////////////////////////////
    // Public Methods
    //////////////////////////////////////////////////////////////////////

	public void setRSA(boolean flag) {
		encoded = null;
		flag_RSA = flag;
	}

	public void setEC(boolean flag) {
		encoded = null;
		flag_EC = flag;
	}

	public void setDH(boolean flag) {
		encoded = null;
		flag_DH = flag;
	}

	public void clear() {
		encoded = null;
		flag_RSA = flag_EC = flag_DH = false;
	}

	public byte[] getEncoded() {
		try {
			// Built on the first call after a change; later calls return the same array.
			if (encoded == null) {
				DEREncoder enc = new DEREncoder();
				encode(enc);
				encoded = enc.toByteArray();
			}
			return encoded;
		} catch (Exception e) {
			return null;
		}
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		// Flags are only set here, never cleared, so decoding adds to whatever was set before.
		int seq = dec.decodeSequence();
		while (!dec.endOf(seq)) {
			AlgorithmID aid = new AlgorithmID();
			aid.decode(dec);
			String n = aid.getAlgName().toLowerCase();
			// Each name is matched by substring in this order and sets at most one flag. A name
			// containing none of rsa, ec or dh is skipped.
			if (n.indexOf("rsa") >= 0) {
				flag_RSA = true;
			} else if (n.indexOf("ec") >= 0) {
				flag_EC = true;
			} else if (n.indexOf("dh") >= 0) {
				flag_DH = true;
			}
		}
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int seq = enc.encodeSequence();
		// Output order is fixed at RSA, EC, DH, whatever order was decoded. With no flags set, the
		// SEQUENCE has no elements.
		if (flag_RSA) AlgorithmID.rsaEncryption.encode(enc);
		if (flag_EC) AlgorithmID.ecPublicKey.encode(enc);
		if (flag_DH) AlgorithmID.dhPublicKey.encode(enc);
		enc.endOf(seq);
	}

	public boolean RSA() { return flag_RSA; }
	public boolean EC() { return flag_EC; }
	public boolean DH() { return flag_DH; }
}
