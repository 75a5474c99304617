package com.lordara.pkix.cmp;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DEREncoder;

/**
 * ErrorMsgContent is an ASN.1 data structure representing
 * <code>ErrorMsgContent </code> definition in the CMP specification.
 * 
 */

public class ErrorMsgContent implements ASN1Type {
	private PKIStatusInfo status;
	private int errorCode;
	private PKIFreeText detail;

	public ErrorMsgContent() {
		status = new PKIStatusInfo();
		// -1 means no error code; encode writes the code only when it is positive, so 0 is omitted
		// too.
		errorCode = -1;
		detail = new PKIFreeText();
	}

	public void setStatus(PKIStatusInfo v) {
		status = v;
	}

	public PKIStatusInfo getStatus() {
		return status;
	}

	public void setErrorCode(int code) {
		errorCode = code;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void addErrorDetail(String s) {
		if (s == null)
			return;
		// Null details are ignored rather than stored.
		detail.add(s);
	}

	public String[] getErrorDetail() {
		return detail.getAllTexts();
	}

	/************************************************************************
	 * ASN1Type interface methods
	 ************************************************************************/

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int id = enc.encodeSequence();
		status.encode(enc);
		if (errorCode > 0)
			enc.encodeInteger(errorCode);
		if (detail.size() > 0)
			detail.encode(enc); // optional
		enc.endOf(id);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int id = dec.decodeSequence();
		status.decode(dec);
		// detail starts as the status string from PKIStatusInfo, dropping earlier details; an
		// errorDetails field replaces it below.
		detail = status.getStatusString();
		// 2: INTEGER (errorCode)
		if (dec.nextIsOptional(2))
			errorCode = -1;
		else
			errorCode = dec.decodeIntegerAsInt();

		// the last(optional) field: errorDetails
		if (!dec.nextIsOptional(16)) {
			detail = new PKIFreeText();
			detail.decode(dec);
		}
		dec.endOf(id);
	}

	public byte[] getEncoded() throws ASN1Exception {
		DEREncoder enc = new DEREncoder();
		encode(enc);
		byte[] der = enc.toByteArray();
		// The bytes are taken before finish() is called.
		enc.finish();
		return der;
	}
}
