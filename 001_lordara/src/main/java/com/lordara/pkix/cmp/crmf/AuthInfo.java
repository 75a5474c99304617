/*
 * Represents a CHOICE between a sender GeneralName inside the explicit context tag [0] and a
 * PKMACValue SEQUENCE, with selected recording which alternative holds data. Both alternatives are
 * allocated up front; decode fills one and sets selected, and each getter returns null unless its
 * alternative is selected. The constructor leaves selected at UNSPECIFIED, and encode throws for
 * that value, so an alternative must be set before encoding, either by decode or by a subclass
 * through the protected fields.
 */
package com.lordara.pkix.cmp.crmf;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.useful.GeneralName;

public class AuthInfo implements ASN1Type {

	public static final int UNSPECIFIED = -1;
	public static final int SENDER = 0;
	public static final int PUBLICKEY_MAC = 1;

	protected GeneralName sender;
	protected PKMACValue pMac;

	// [0] explicit GeneralName, or SEQUENCE (PKMACValue)
	private int[] taglist =
		new int[] {
			160,
			48 };

	protected int selected;

	protected AuthInfo() {
		sender = new GeneralName();
		pMac = new PKMACValue();
		selected = UNSPECIFIED;
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		enc.encodeChoice(0, taglist);
		if (selected == SENDER) {
			int exp = enc.encodeExplicit(taglist[0]);
			sender.encode(enc);
			enc.endOf(exp);
		} else if (selected == PUBLICKEY_MAC) {
			enc.encodeAny(pMac.getEncoded());
		} else {
			throw new ASN1Exception(
				"Unexpected Choice Alternative: " + selected);
		}
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		int tag = dec.decodeChoice(taglist);
		// A returned tag of 0 is rejected, and any tag other than the SEQUENCE tag 48 is read as
		// the explicit [0] sender.
		if (tag == 0)
			throw new ASN1Exception("Unexpected tag");
		else if (tag == taglist[1]) { // PKMACValue
			pMac.decode(dec);
			selected = PUBLICKEY_MAC;
		} else { // GeneralName
			int exp = dec.decodeExplicit(taglist[0]);
			sender.decode(dec);
			dec.endOf(exp);
			selected = SENDER;
		}
	}

	public int getAuthInfoType() {
		return selected;
	}

	public PKMACValue getPKMACValue() {
		if (selected == PUBLICKEY_MAC)
			return pMac;

		return null;
	}

	public GeneralName getSender() {
		if (selected == SENDER)
			return sender;

		return null;
	}
}
