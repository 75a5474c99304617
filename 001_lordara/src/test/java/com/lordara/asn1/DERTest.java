/*
 * Checks that the DER encoder and decoder produce and accept the same bytes as Bouncy Castle. Each
 * test builds a value both ways and compares the bytes, then decodes the Bouncy Castle bytes and
 * checks the decoded fields. The cases cover INTEGERs with sign bytes, short and long length
 * forms, implicit and explicit context tags, optional fields, named bit lists and OIDs with large
 * arcs. A final case shows that a length running past the input is rejected.
 */
package com.lordara.asn1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lordara.pkix.cmp.PKIFailureInfo;
import com.lordara.pkix.cmp.POPODecKeyRespContent;
import com.lordara.pkix.cmp.PollReqContent;
import com.lordara.pkix.cmp.crmf.POPOPrivKey;

import java.math.BigInteger;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.junit.Test;

/**
 * The DER of the ASN.1 framework, byte for byte against Bouncy Castle.
 */
public class DERTest {

	@Test
	public void pollReqContentMatchesBouncyCastle() throws Exception {
		// -1 checks that a negative INTEGER survives the round trip.
		PollReqContent prc = new PollReqContent(new int[] { 0, 7, -1 });
		byte[] bc = new org.bouncycastle.asn1.cmp.PollReqContent(new BigInteger[] {
			BigInteger.ZERO, BigInteger.valueOf(7), BigInteger.valueOf(-1) }).getEncoded();
		assertArrayEquals(bc, encode(prc));

		PollReqContent back = new PollReqContent();
		back.decode(new DERDecoder(bc));
		assertEquals(3, back.size());
		assertEquals(-1, back.getCertReqID(2));
	}

	/**
	 * An empty SEQUENCE OF, and INTEGERs that are negative or large, in lists whose lengths
	 * take one and two length octets.
	 */
	@Test
	public void sequenceOfIntegersMatchesBouncyCastle() throws Exception {
		// 2^100 + 255 needs 13 content octets; 128 needs a leading 00 byte (00 80), and -129
		// encodes as FF 7F.
		BigInteger large = BigInteger.ONE.shiftLeft(100).add(BigInteger.valueOf(255));
		BigInteger[] values = { BigInteger.valueOf(-129), BigInteger.valueOf(128), large.negate(), large };
		// Each group of four values encodes to 4 + 4 + 15 + 15 = 38 bytes, so count 8 gives 76
		// content bytes in the short length form and count 16 gives 152, written with 0x81 98;
		// count 0 gives 30 00.
		for (int count = 0; count <= 40; count += 8) {
			POPODecKeyRespContent resp = new POPODecKeyRespContent();
			ASN1EncodableVector v = new ASN1EncodableVector();
			for (int i = 0; i < count; i++) {
				resp.add(values[i % values.length]);
				v.add(new ASN1Integer(values[i % values.length]));
			}
			byte[] bc = new DERSequence(v).getEncoded();
			assertArrayEquals("count " + count, bc, encode(resp));

			POPODecKeyRespContent back = new POPODecKeyRespContent();
			back.decode(new DERDecoder(bc));
			assertEquals(count, back.size());
			// For each count used, (count - 1) % 4 is 3, so the last element is large.
			if (count > 0)
				assertEquals(large, back.elementAt(count - 1));
		}
	}

	@Test
	public void implicitTagsMatchBouncyCastle() throws Exception {
		byte[] mac = { 1, 2, 3 };
		byte[] dhMac = new DERTaggedObject(false, 2, new DERBitString(mac)).getEncoded();
		byte[] subsequent = new DERTaggedObject(false, 1, new ASN1Integer(1)).getEncoded();

		// The same instance decodes both CHOICE alternatives, so the second decode must replace
		// the first and re-encode as [1], not [2].
		POPOPrivKey key = new POPOPrivKey() { };
		key.decode(new DERDecoder(dhMac));
		assertArrayEquals(dhMac, encode(key));
		key.decode(new DERDecoder(subsequent));
		assertArrayEquals(subsequent, encode(key));
	}

	/**
	 * PKIFailureInfo is a named bit list: trailing zero bits are left out.
	 */
	@Test
	public void failureInfoMatchesBouncyCastle() throws Exception {
		PKIFailureInfo info = new PKIFailureInfo();
		info.setFailInfo(PKIFailureInfo.BAD_ALGORITHM);
		info.setFailInfo(PKIFailureInfo.BAD_POP);
		// Bouncy Castle trims trailing zero bits of a named bit list, so the byte equality checks
		// that the encoder trims them too.
		byte[] bc = new org.bouncycastle.asn1.cmp.PKIFailureInfo(
			org.bouncycastle.asn1.cmp.PKIFailureInfo.badAlg | org.bouncycastle.asn1.cmp.PKIFailureInfo.badPOP).getEncoded();
		assertArrayEquals(bc, encode(info));

		PKIFailureInfo back = new PKIFailureInfo();
		back.decode(new DERDecoder(bc));
		assertTrue(back.isAReason(PKIFailureInfo.BAD_POP));
		assertFalse(back.isAReason(PKIFailureInfo.BAD_TIME));
	}

	/**
	 * SEQUENCE { [0] EXPLICIT GeneralizedTime OPTIONAL, [1] IMPLICIT SEQUENCE written from its
	 * encoding, NULL }, with the optional field present and absent.
	 */
	@Test
	public void explicitTagsAndOptionalFields() throws Exception {
		Date time = new Date(1700000000000L);
		// A 300-byte OCTET STRING makes both lengths take the long form: 04 82 01 2C inside, and
		// 30 82 01 30 around it.
		byte[] inner = new DERSequence(new DEROctetString(new byte[300])).getEncoded();
		for (int present = 0; present < 2; present++) {
			ASN1EncodableVector v = new ASN1EncodableVector();
			if (present == 1)
				v.add(new DERTaggedObject(true, 0, new DERGeneralizedTime(time)));
			// Bouncy Castle keeps the constructed bit on an implicitly tagged SEQUENCE, giving tag
			// A1; the encoder's nextIsImplicit must turn the 30 of inner into A1.
			v.add(new DERTaggedObject(false, 1, new DERSequence(new DEROctetString(new byte[300]))));
			v.add(DERNull.INSTANCE);
			byte[] bc = new DERSequence(v).getEncoded();

			DEREncoder enc = new DEREncoder();
			int seq = enc.encodeSequence();
			if (present == 1) {
				int tag = enc.encodeExplicit(ASN1Tag.makeContextTag(0));
				enc.encodeGeneralizedTime(time);
				enc.endOf(tag);
			}
			enc.nextIsImplicit(ASN1Tag.makeContextTag(1));
			enc.encodeAny(inner);
			enc.encodeNull();
			enc.endOf(seq);
			assertArrayEquals(bc, enc.toByteArray());

			DERDecoder dec = new DERDecoder(bc);
			seq = dec.decodeSequence();
			// nextIsOptional is true exactly when the [0] field is absent.
			assertEquals(present == 0, dec.nextIsOptional(ASN1Tag.makeExplicitTag(0)));
			if (present == 1) {
				int tag = dec.decodeExplicit(ASN1Tag.makeContextTag(0));
				assertEquals(time, dec.decodeGeneralizedTime());
				assertTrue(dec.endOf(tag));
			}
			// decodeChoice reports which of the listed tags comes next, here the constructed [1].
			assertEquals(0xA1, dec.decodeChoice(new int[] { 0x80, 0xA1 }));
			dec.nextIsImplicit(ASN1Tag.makeContextTag(1));
			int tagged = dec.decodeSequence();
			assertEquals(300, dec.decodeOctetString().length);
			assertTrue(dec.endOf(tagged));
			// NULL (tag 5) is next, so it is not reported missing; once it is read nothing is
			// left, SEQUENCE (16) is reported missing and peekNextTag gives 0.
			assertFalse(dec.nextIsOptional(5));
			dec.decodeNull();
			assertTrue(dec.nextIsOptional(16));
			assertEquals(0, dec.peekNextTag());
			assertTrue(dec.endOf(seq));
		}
	}

	@Test
	public void oidWithLargeArcMatchesBouncyCastle() throws Exception {
		// The first OID has an arc beyond the range of long; in 2.999.3 the first two arcs combine
		// to 40 * 2 + 999 = 1079, which takes two base-128 octets, 88 37.
		String[] oids = { "2.25.329800735698586629295641978511506172918", "1.2.840.113549.1.1.11", "2.999.3" };
		for (int i = 0; i < oids.length; i++) {
			byte[] bc = new ASN1ObjectIdentifier(oids[i]).getEncoded();
			DEREncoder enc = new DEREncoder();
			enc.encodeObjectIdentifier(new ASN1OID(oids[i]));
			assertArrayEquals(oids[i], bc, enc.toByteArray());
			assertEquals(oids[i], new DERDecoder(bc).decodeObjectIdentifier().get());
		}
	}

	@Test(expected = ASN1Exception.class)
	public void lengthPastTheEndIsRejected() throws Exception {
		// The outer length says 5 but only 4 bytes follow, and the inner 3 while only 2 follow, so
		// decoding must throw.
		new PollReqContent().decode(new DERDecoder(new byte[] { 0x30, 0x05, 0x30, 0x03, 0x02, 0x01 }));
	}

	private static byte[] encode(ASN1Type value) throws ASN1Exception {
		DEREncoder enc = new DEREncoder();
		value.encode(enc);
		return enc.toByteArray();
	}
}
