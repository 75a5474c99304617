/*
 * Wraps one point in time that travels as a DER GeneralizedTime. The Date is copied on the way in
 * and on the way out, so callers never share the stored instance.
 */
package com.lordara.pkix.cmp.info;

import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;

import java.util.Date;

/**
 * Confirm Wait Time
 *
 */
public final class ConfirmWaitTime implements InfoTypeAndValueContent {
	
	public static final String OID = "1.3.6.1.5.5.7.4.14";
	
	private Date time;
	
	//////////////////////////////////////////////////////////////////////
	// Constructors
	//////////////////////////////////////////////////////////////////////
	
	public ConfirmWaitTime() {
		// With no argument, the time is the moment of construction.
		time = new Date();
	}
	
	public ConfirmWaitTime(byte[] data) throws Exception {
		DERDecoder dec = new DERDecoder(data);
		time = dec.decodeGeneralizedTime();
	}
	
	public ConfirmWaitTime(Date date) {
		// A null date throws NullPointerException here and in setWaitTime.
		time = new Date(date.getTime());
	}
	
	public Date getWaitTime() {
		return new Date(time.getTime());
	}
	
	public void setWaitTime(Date date) {
		time = new Date(date.getTime());
	}
	
	public String getOID() {
		return OID;
	}
	
	/**
	 * Encodes afresh on each call, and any failure yields null.
	 */
	public byte[] getEncoded() {
		try {
			DEREncoder enc = new DEREncoder();
			enc.encodeGeneralizedTime(time);
			return enc.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}
}
