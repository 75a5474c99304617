/*
 * Writes and reads the two integers in fixed order; the trailing reason is the only optional part,
 * so its presence is judged by whether the sequence has ended.
 */
package com.lordara.pkix.cmp;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;

/**
 * One element of a PollRepContent:
 * <pre>
 * SEQUENCE {
 *     certReqId   INTEGER,
 *     checkAfter  INTEGER,  -- time in seconds
 *     reason      PKIFreeText OPTIONAL
 * }
 * </pre>
 */
public class SinglePollRep implements ASN1Type {

	private int certReqId;
	private int checkAfter;
	private PKIFreeText reason;

	public SinglePollRep() {
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int id = enc.encodeSequence();
		enc.encodeInteger(certReqId);
		enc.encodeInteger(checkAfter);
		// A null reason is omitted from the encoding.
		if (reason != null)
			reason.encode(enc);
		enc.endOf(id);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int id = dec.decodeSequence();
		certReqId = dec.decodeIntegerAsInt();
		checkAfter = dec.decodeIntegerAsInt();
		// Reset first so a decode without a reason does not keep one from an earlier decode.
		reason = null;
		if (!dec.endOf(id)) {
			reason = new PKIFreeText();
			reason.decode(dec);
		}
		dec.endOf(id);
	}
}
