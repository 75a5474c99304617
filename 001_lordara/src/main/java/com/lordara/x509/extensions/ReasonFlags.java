package com.lordara.x509.extensions;

import com.lordara.asn1.ASN1BitString;
import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;

/**
 * ReasonFlags ::= BIT STRING { unused (0), keyCompromise (1), cACompromise (2),
 * affiliationChanged (3), superseded (4), cessationOfOperation (5), certificateHold (6),
 * privilegeWithdrawn (7), aACompromise (8) }
 */
public class ReasonFlags implements ASN1Type {

	/**
	 * Nine entries, one per named bit 0 to 8.
	 */
	private boolean[] flags = new boolean[9];

	public ReasonFlags() {
	}

	public void set(int reason) {
		// Throws ArrayIndexOutOfBoundsException outside 0 to 8, whereas isAReason answers false
		// there.
		flags[reason] = true;
	}

	public boolean isAReason(int reason) {
		return reason >= 0 && reason < flags.length && flags[reason];
	}

	public boolean[] getReason() {
		return flags.clone();
	}

	/**
	 * Returns the flags as a mask, bit i for reason i; 0 when no reason is set.
	 */
	public int getReasonAsInt() {
		int mask = 0;
		// For example, keyCompromise (1) and superseded (4) give 2 + 16 = 18.
		for (int i = 0; i < flags.length; i++) {
			if (flags[i])
				mask |= 1 << i;
		}
		return mask;
	}

	/**
	 * Returns the lowest reason set, or 0 when none is.
	 */
	public int getFirstReason() {
		for (int i = 0; i < flags.length; i++) {
			if (flags[i])
				return i;
		}
		// Also 0 when only unused (0) is set, so the two cases cannot be told apart here.
		return 0;
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		enc.encodeBitString(new ASN1BitString(flags, true));
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		boolean[] bits = dec.decodeBitString().getAsBooleanArray();
		// Bits past 8 are dropped, and a shorter string leaves the rest false.
		flags = new boolean[9];
		System.arraycopy(bits, 0, flags, 0, Math.min(bits.length, flags.length));
	}
}
