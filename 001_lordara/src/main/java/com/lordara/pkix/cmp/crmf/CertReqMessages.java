/*
 * Collects certificate request messages in order and encodes them as a SEQUENCE OF their
 * individual encodings. createNewRequest takes request ids from a counter that starts at 0, so
 * three calls give ids 0, 1 and 2, and clear resets that counter. decode clears first and advances
 * the counter once for each decoded message, so a request created afterwards gets the id equal to
 * the decoded count, whatever ids the decoded messages carry.
 */
package com.lordara.pkix.cmp.crmf;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;

import java.util.Enumeration;
import java.util.Vector;

public class CertReqMessages implements ASN1Type
{
	private Vector msgs;
	private int nextId;

	public CertReqMessages() {
		msgs = new Vector(2);
		nextId = 0;
	}

	public CertReqMsg createNewRequest() {
		CertReqMsg m = new CertReqMsg();
		m.setCertReqId(nextId++);
		msgs.addElement(m);
		return m;
	}

	public void add(CertReqMsg msg) {
		msgs.addElement(msg);
	}

	public int size() {
		return msgs.size();
	}

	public Enumeration elements() {
		return msgs.elements();
	}

	public void clear() {
		msgs.removeAllElements();
		nextId = 0;
	}

	public CertReqMsg elementAt(int i) {
		if(i >= 0 && i < msgs.size())
			return (CertReqMsg)msgs.elementAt(i);
		return null;
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int id = enc.encodeSequenceOf();
		CertReqMsg msg;
		for(int i = 0; i < msgs.size(); i++) {
			msg = (CertReqMsg)msgs.elementAt(i);
			enc.encodeAny(msg.getEncoded());
		}
		enc.endOf(id);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		clear();
		int id = dec.decodeSequenceOf();
		CertReqMsg msg;
		while(!dec.endOf(id)) {
			msg = new CertReqMsg();
			msg.decode(dec);
			msgs.addElement(msg);
			nextId++;
		}
	}
}
