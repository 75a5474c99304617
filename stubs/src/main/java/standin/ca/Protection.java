/*
 * Part of the stand-in CA (see StandInCA), which stands in for the SignKorea and YesSign CMP
 * servers. The protections of CMP messages, written with Bouncy Castle and the JDK only.
 */
package standin.ca;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.cmp.PBMParameter;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;

final class Protection {

	static final String ETRI_MAC = "1.3.14.3.2.10";

	private Protection() {
	}

	/**
	 * Returns SEQUENCE { header, body } from the received bytes of a PKIMessage, as they came.
	 */
	static byte[] protectedPart(byte[] der) {
		int start = contentStart(der, 0);
		int end = elementEnd(der, elementEnd(der, start));
		byte[] content = Arrays.copyOfRange(der, start, end);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x30);
		if (content.length < 0x80) {
			out.write(content.length);
		} else {
			int n = (content.length > 0xFFFF) ? 3 : (content.length > 0xFF) ? 2 : 1;
			out.write(0x80 | n);
			for (int i = n - 1; i >= 0; i--)
				out.write(content.length >>> (8 * i));
		}
		out.write(content, 0, content.length);
		return out.toByteArray();
	}

	private static int contentStart(byte[] der, int pos) {
		int len = der[pos + 1] & 0xFF;
		return pos + 2 + ((len > 0x80) ? len & 0x7F : 0);
	}

	private static int elementEnd(byte[] der, int pos) {
		int len = der[pos + 1] & 0xFF;
		if (len > 0x80) {
			int n = len & 0x7F;
			len = 0;
			for (int i = 0; i < n; i++)
				len = (len << 8) | (der[pos + 2 + i] & 0xFF);
		}
		return contentStart(der, pos) + len;
	}

	/**
	 * The password-based MAC of a protectionAlg: the ETRI MAC when its mac is 1.3.14.3.2.10 or
	 * it has no parameters, the RFC 4210 PBM otherwise.
	 */
	static byte[] mac(AlgorithmIdentifier alg, byte[] secret, byte[] data, Provider bc) throws Exception {
		if (alg.getParameters() == null || alg.getParameters() instanceof DERNull)
			return etriMac(secret, data);
		PBMParameter p = PBMParameter.getInstance(alg.getParameters());
		if (p.getMac().getAlgorithm().getId().equals(ETRI_MAC))
			return etriMac(secret, data);
		MessageDigest owf = MessageDigest.getInstance(p.getOwf().getAlgorithm().getId(), bc);
		owf.update(secret);
		byte[] key = owf.digest(p.getSalt().getOctets());
		for (int i = 1; i < p.getIterationCount().intValueExact(); i++)
			key = owf.digest(key);
		Mac mac = Mac.getInstance(p.getMac().getAlgorithm().getId(), bc);
		mac.init(new SecretKeySpec(key, "HMAC"));
		return mac.doFinal(data);
	}

	/**
	 * K = SHA1(SHA1("aaaaabbbbb" || secret)); the MAC is the last block of DES-CBC under K[0..7]
	 * with a zero IV over the data padded with zeros to the next whole block.
	 */
	static byte[] etriMac(byte[] secret, byte[] data) throws Exception {
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		sha1.update("aaaaabbbbb".getBytes("US-ASCII"));
		byte[] k = sha1.digest(sha1.digest(secret));
		Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, 0, 8, "DES"), new IvParameterSpec(new byte[8]));
		byte[] out = des.doFinal(Arrays.copyOf(data, (data.length / 8 + 1) * 8));
		return Arrays.copyOfRange(out, out.length - 8, out.length);
	}

	static Signature signature(AlgorithmIdentifier alg, Provider bc) throws Exception {
		return Signature.getInstance(new DefaultAlgorithmNameFinder().getAlgorithmName(alg), bc);
	}

	static boolean verify(AlgorithmIdentifier alg, PublicKey key, byte[] data, byte[] sig, Provider bc) throws Exception {
		Signature s = signature(alg, bc);
		s.initVerify(key);
		s.update(data);
		return s.verify(sig);
	}
}
