/*
 * Encodes and decodes a CMP revocation response: a list of PKIStatusInfo, then optional
 * context-tagged lists of CertIds under [0] and CRLs under [1]. Decode clears every field before
 * reading, so one object can be decoded again without keeping earlier content.
 */
package com.lordara.pkix.cmp;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.ASN1Type;
import com.lordara.pkix.cmp.crmf.control.CertId;
import com.lordara.x509.CRLs;

import java.util.Vector;

/**
 * RevRepContent is an ASN.1 data structure representing
 * <pre>
 * RevRepContent ::= SEQUENCE {
 *     status       SEQUENCE SIZE (1..MAX) OF PKIStatusInfo,
 *     revCerts [0] SEQUENCE SIZE (1..MAX) OF CertId OPTIONAL,
 *     crls     [1] SEQUENCE SIZE (1..MAX) OF CertificateList OPTIONAL
 * }
 * </pre>
 */
public class RevRepContent implements ASN1Type {

	private Vector status = new Vector(1);
	private Vector revCerts = new Vector(1);
	private CRLs crls;

	public RevRepContent() {
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int id = enc.encodeSequence();
		// Status comes first and is always written; the two optional parts follow in tag order.
		int list = enc.encodeSequenceOf();
		for (int i = 0; i < status.size(); i++)
			((PKIStatusInfo) status.elementAt(i)).encode(enc);
		enc.endOf(list);
		// An empty revCerts is left out entirely, so no zero-length SEQUENCE is written where SIZE
		// (1..MAX) forbids one.
		if (revCerts.size() > 0) {
			int exp = enc.encodeExplicit(ASN1Tag.makeContextTag(0));
			list = enc.encodeSequenceOf();
			for (int i = 0; i < revCerts.size(); i++)
				((CertId) revCerts.elementAt(i)).encode(enc);
			enc.endOf(list);
			enc.endOf(exp);
		}
		// crls writes its own list encoding inside the [1] wrapper.
		if (crls != null) {
			int exp = enc.encodeExplicit(ASN1Tag.makeContextTag(1));
			crls.encode(enc);
			enc.endOf(exp);
		}
		enc.endOf(id);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int id = dec.decodeSequence();
		status.removeAllElements();
		int list = dec.decodeSequenceOf();
		while (!dec.endOf(list)) {
			PKIStatusInfo info = new PKIStatusInfo();
			info.decode(dec);
			status.addElement(info);
		}
		revCerts.removeAllElements();
		// nextIsOptional returning true means the [0] element is absent, leaving revCerts empty.
		if (!dec.nextIsOptional(ASN1Tag.makeExplicitTag(0))) {
			int exp = dec.decodeExplicit(ASN1Tag.makeContextTag(0));
			list = dec.decodeSequenceOf();
			while (!dec.endOf(list)) {
				CertId certId = new CertId();
				certId.decode(dec);
				revCerts.addElement(certId);
			}
			dec.endOf(exp);
		}
		// crls stays null when [1] is absent, which encode reads as leaving it out.
		crls = null;
		if (!dec.nextIsOptional(ASN1Tag.makeExplicitTag(1))) {
			int exp = dec.decodeExplicit(ASN1Tag.makeContextTag(1));
			crls = new CRLs();
			crls.decode(dec);
			dec.endOf(exp);
		}
		dec.endOf(id);
	}
}
