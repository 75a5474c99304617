/*
 * Models one CRMF certificate request message: an inner CertRequest built from the request id, a
 * CertTemplate and optional controls, followed by an optional proof of possession and optional
 * registration info. The inner encoding is cached in crCache, and getCertRequest rebuilds it when
 * the cache is empty or when this object or its template reports a change; encode embeds those
 * cached bytes. A template must be set before getCertRequest or encode is called, while decode
 * creates one when none is present.
 */
package com.lordara.pkix.cmp.crmf;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.ASN1Object;
import com.lordara.pkix.cmp.crmf.control.PKIXControl;
import com.lordara.pkix.cmp.crmf.reginfo.PKIXRegInfo;

public class CertReqMsg extends ASN1Object
{
	private int id;
	private CertTemplate template;
	private Controls controls;
	private ProofOfPossession pop;	
	/**
	 * Holds only the inner CertRequest SEQUENCE of id, template and controls; the POP and
	 * registration info are encoded separately in encode.
	 */
	private byte[] crCache;
	private RegInfos reginfo;

	public CertReqMsg() {
		controls = new Controls();
		pop = null;		
		crCache = null;
		reginfo = new RegInfos();
	}

	public void setCertReqId(int id) {
		modified = true;
		this.id = id;
	}
	public void setCertTemplate(CertTemplate tmpl) {
		modified = true;
		template = tmpl;
	}

	public int getCertReqId() {
		return id;
	}

	public CertTemplate getCertTemplate() {
		return template;
	}

	public byte[] getCertRequest() {
		if(crCache == null || template.isModified() || modified) {
			try {
				DEREncoder enc = new DEREncoder();
				int i = enc.encodeSequence();
				enc.encodeInteger(id);
				enc.encodeAny(template.getEncoded());
				// Controls are optional, so an empty list is left out entirely instead of being
				// written as an empty SEQUENCE.
				if(controls.size() > 0) controls.encode(enc);
				enc.endOf(i);
				crCache = enc.toByteArray();

			} catch(ASN1Exception ex) {
				ex.printStackTrace();
				// On an encoding error the method returns null, and encode then throws.
				crCache = null;
			}
		}
		return crCache;
	}

	public boolean containsPOP() {
		if(pop != null) return true;
		return false;
	}

	/**
	 * The first call creates an empty ProofOfPossession, and from then on containsPOP returns true
	 * and encode writes it.
	 */
	public ProofOfPossession getProofOfPossession() {
		if(pop == null)
			pop = new ProofOfPossession();
		return pop;
	}

	public void setProofOfPossession(ProofOfPossession pop) {
		modified = true;
		this.pop = pop;
	}

	public void addControl(String oid, String val) throws ASN1Exception {
		controls.add(new Control(new ASN1OID(oid), val));
	}

	public void addControl(String oid, byte[] val) {
		controls.add(new Control(new ASN1OID(oid), val));
	}

	public void addControl(String oid, PKIXControl ctl) throws ASN1Exception {
		controls.add(new Control(new ASN1OID(oid), ctl));
	}

	public void addControl(ASN1OID oid, String val) throws ASN1Exception {
		controls.add(new Control(oid, val));
	}
	public void addControl(ASN1OID oid, byte[] val) {
		controls.add(new Control(oid, val));
	}
	public void addControl(ASN1OID oid, PKIXControl ctl) throws ASN1Exception {
		controls.add(new Control(oid, ctl.getEncoded()));
	}
	public void addControl(Control ctl) {
		controls.add(ctl);
	}

	public void addRegInfo(String oid, String val) throws ASN1Exception {
		reginfo.add(new RegInfo(new ASN1OID(oid), val));
	}
	public void addRegInfo(String oid, byte[] val) {
		reginfo.add(new RegInfo(new ASN1OID(oid), val));
	}
	public void addRegInfo(String oid, PKIXRegInfo ctl) throws ASN1Exception {
		reginfo.add(new RegInfo(new ASN1OID(oid), ctl));
	}
	public void addRegInfo(ASN1OID oid, String val) throws ASN1Exception {
		reginfo.add(new RegInfo(oid, val));
	}
	public void addRegInfo(ASN1OID oid, byte[] val) {
		reginfo.add(new RegInfo(oid, val));
	}
	public void addRegInfo(ASN1OID oid, PKIXRegInfo ctl) throws ASN1Exception {
		reginfo.add(new RegInfo(oid, ctl.getEncoded()));
	}
	public void addRegInfo(RegInfo ctl) {
		reginfo.add(ctl);
	}

	public byte[] getControlValue(String oid) {
		return controls.getControlValue(oid);
	}

	public byte[] getRegInfoValue(String oid) {
		return reginfo.getRegInfoValue(oid);
	}

	public RegInfos getRegistrationInfo() {
		return reginfo;
	}

	public Controls getControls() {
		return controls;
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		int crmid = enc.encodeSequence();

		byte[] certRequest = getCertRequest();
		if(certRequest == null)
			throw new ASN1Exception("CertRequest can not be encoded");
		enc.encodeAny(certRequest);
		if( pop != null) pop.encode(enc);
		if(reginfo.size() > 0) reginfo.encode(enc);

		enc.endOf(crmid);
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		
		// Two SEQUENCEs are opened: the outer CertReqMsg and, next, the inner CertRequest, which
		// is closed before the POP is read.
		int crmid = dec.decodeSequence();

		int crid = dec.decodeSequence();

		id = dec.decodeIntegerAsInt();
		// An existing template is reused and decoded into; otherwise a new one is created.
		if(template == null) template = new CertTemplate();
		template.decode(dec);
		// Cleared before the optional check so that a message without controls leaves no entries
		// from earlier use.
		controls.clear();
		if(!dec.nextIsOptional(16))
			controls.decode(dec);
		dec.endOf(crid);
		// context-specific tag means a ProofOfPossession follows
		int nt = dec.peekNextTag();
		if((nt & 0x80) > 0) {
			if(pop == null)
				pop = new ProofOfPossession();
			pop.decode(dec);
		} else {
			// Reset when no POP follows, so that containsPOP reflects the decoded message.
			pop = null;
		}
		// Cleared for the same reason as controls, so that absent registration info decodes as
		// empty.
		reginfo.clear();
		if(!dec.nextIsOptional(16))
			reginfo.decode(dec);

		dec.endOf(crmid);
	}
}
