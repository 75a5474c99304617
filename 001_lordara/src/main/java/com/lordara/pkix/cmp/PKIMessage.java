package com.lordara.pkix.cmp;

import com.lordara.asn1.ASN1BitString;
import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.ASN1Object;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.cryptox.Mac;
import com.lordara.pkix.cmp.client.USIMAdapter;
import com.lordara.provider.crypto.rsa.RSAAutoSignature;
import com.lordara.provider.pkix.mac.CMPMacKey;
import com.lordara.x509.Certificates;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

/**
 * General PKI message format, including PKI message body, header, protection,
 * and extra certificates.
 * 
 * <pre>
 * PKIMessage ::= SEQUENCE {
 *   header              PKIHeader,
 *   body                PKIBody,
 *   protection      [0] BIT STRING        OPTIONAL,
 *   extraCerts      [1] SEQUENCE of CMPCertificate   OPTIONAL
 * }
 * </pre>
 */
public class PKIMessage extends ASN1Object implements Cloneable
{
	/**
	 * Header field
	 */
	private PKIHeader header;

	/**
	 * Body field
	 */
	private PKIBody body;

	/**
	 * Protection field
	 */
	private ASN1BitString protection;

	/**
	 * Extra Certificates field
	 */
	private Certificates extraCerts;

	/**
	 * encContent caches the DER body from getProtectedBody(). contentModified controls whether
	 * encode() may reuse it, so the protected bytes and the emitted bytes match.
	 */
	private byte[] encContent = null;
	private boolean contentModified = true;

	/**
	 * Construct an empty PKIMessage.
	 */
	public PKIMessage()
	{
		header = new PKIHeader();
		body = new PKIBody();
		extraCerts = new Certificates();
		contentModified = true;
		this.modified = true;
		protection = null;
	}

	/**
	 * Construct a PKIMessage by a given encoded bytes.
	 * 
	 * @param data the byte array of the encoded message.
	 */
	public PKIMessage(byte[] data) throws ASN1Exception
	{
		this();
		DERDecoder dec = new DERDecoder(data);
		decode(dec);
		this.encoded = data.clone();
		modified = false;
	}

	/**
	 * Encode PKIMessage in DER format.
	 * 
	 * @param enc DER format encoder.
	 */
	public void encode(ASN1Encoder enc) throws ASN1Exception
	{
		int id;
		int id2;

		id = enc.encodeSequence();

		// The header is embedded through its own getEncoded(), so a header decoded from bytes is
		// written back byte-for-byte when it is unmodified.
		enc.encodeAny(header.getEncoded());

		// The cached body encoding is used only after getProtectedBody() has refreshed it.
		// Otherwise the body is encoded afresh.
		if (contentModified || encContent == null)
			body.encode(enc);
		else
			enc.encodeAny(encContent);

		if (protection != null)
		{
			id2 = enc.encodeExplicit(ASN1Tag.makeContextTag(0));
			enc.encodeBitString(protection);
			enc.endOf(id2);
		}
		// The extraCerts field is written only when there is at least one certificate. A decoded
		// message without [1] clears the list.
		if (extraCerts.size() > 0)
		{
			id2 = enc.encodeExplicit(ASN1Tag.makeContextTag(1));
			extraCerts.encode(enc);
			enc.endOf(id2);
		}

		enc.endOf(id);
	}

	/**
	 * Decode PKIMessage from DER format.
	 * 
	 * @param dec DER format decoder.
	 */
	public void decode(ASN1Decoder dec) throws ASN1Exception
	{
		int id;
		int id2;

		id = dec.decodeSequence();

		header.decode(dec);

		body.decode(dec);

		if (dec.nextIsOptional(ASN1Tag.makeExplicitTag(0)))
		{
			protection = null;
		}
		else
		{
			id2 = dec.decodeExplicit(ASN1Tag.makeContextTag(0));
			protection = dec.decodeBitString();
			dec.endOf(id2);
		}

		if (dec.nextIsOptional(ASN1Tag.makeExplicitTag(1)))
			extraCerts.clear();
		else
		{
			id2 = dec.decodeExplicit(ASN1Tag.makeContextTag(1));
			extraCerts.decode(dec);
			dec.endOf(id2);
		}

		dec.endOf(id);
	}

	/**
	 * Set the PKIHeader of PKIMessage.
	 * 
	 * @param hdr the PKIHeader of PKIMessage.
	 */
	public void setHeader(PKIHeader hdr)
	{
		modified = true;
		header = hdr;
	}

	/**
	 * Returns the PKIHeader of PKIMessage.
	 * 
	 * @return the PKIHeader of PKIMessage.
	 */
	public PKIHeader getHeader()
	{
		return header;
	}

	/**
	 * Tells the PKIMessage has protection field.
	 * 
	 * @return true if protection field exists, else return false;
	 */
	public boolean hasProtection()
	{
		if (protection != null)
			return true;
		return false;
	}

	/**
	 * Returns the protection field as byte[] of PKIMessage.
	 * 
	 * @return protection field as byte[] of PKIMessage if exists, else return
	 *         null;
	 */
	public byte[] getProtection()
	{
		return (protection == null ? null : protection.getAsByteArray());
	}

	/**
	 * Set the protection field of PKIMessage.
	 * 
	 * @param p the protection field of PKIMessage.
	 */
	public void setProtection(byte[] p)
	{
		modified = true;
		if (protection == null)
			protection = new ASN1BitString(0, p);
		else
			protection.setByteArray(p);
	}

	/**
	 * Set the body content of PKIMessage.
	 * 
	 * @param type the body type of PKIMessage.
	 * @param obj the content object of PKIMessage.
	 */
	public void setContent(int type, Object obj) throws ASN1Exception
	{
		modified = true;
		contentModified = true;
		body.setContent(type, obj);
	}

	/**
	 * Returns the body content type of PKIMessage.
	 * 
	 * @return the body content type of PKIMessage.
	 */
	public int getContentType()
	{
		return body.getContentType();
	}

	/**
	 * Returns the body content object of PKIMessage.
	 * 
	 * @return the body content object of PKIMessage.
	 */
	public Object getContentBody()
	{
		return body.getContentBody();
	}

	/**
	 * Returns the DER encoding of the header and body, which is the data
	 * covered by the protection.
	 */
	public byte[] getProtectedBody() throws ASN1Exception
	{
		DEREncoder enc = new DEREncoder();

		int id = enc.encodeSequence();

		enc.encodeAny(header.getEncoded());

		// The body is encoded once and cached, so verifying or signing covers exactly the bytes
		// that encode() will later write.
		if (contentModified)
		{
			DEREncoder enc2 = new DEREncoder();
			body.encode(enc2);
			encContent = enc2.toByteArray();
			contentModified = false;
		}
		enc.encodeAny(encContent);

		enc.endOf(id);

		return enc.toByteArray();
	}

	/**
	 * Add extra certificates to the ExtraCert field of PKIMessage.
	 * 
	 * @param cert the extra certificate for PKIMessage.
	 */
	public void addExtraCertificate(X509Certificate cert)
	{
		modified = true;
		extraCerts.add(cert);
	}

	/**
	 * Returns the verified result of PKIMessage based on the internal header's
	 * protection algorithm. The input key can be the instance of
	 * java.security.PublicKey or byte array which is shared data for MAC
	 * authentication.
	 * 
	 * @param key the verification key.
	 * @return true if verification succeed, else return false;
	 */
	public boolean verify(Object key) throws NoSuchAlgorithmException, InvalidKeyException,
			InvalidAlgorithmParameterException, SignatureException
	{
		if (key instanceof PublicKey)
		{
			return verifySign((PublicKey)key);
		}
		else if (key instanceof byte[])
		{
			return verifyMac((byte[])key, "LordaraPKIX");
		}
		else
			throw new InvalidKeyException();
	}

	public boolean verify(Object key, String sigProvider) throws NoSuchAlgorithmException, InvalidKeyException,
			InvalidAlgorithmParameterException, SignatureException
	{
		if (key instanceof PublicKey)
		{
			return verifySign((PublicKey)key, sigProvider);
		}
		else if (key instanceof byte[])
		{
			return verifyMac((byte[])key, sigProvider);
		}
		else
			throw new InvalidKeyException();
	}

	/**
	 * Returns the verified result of PKIMessage based on the internal header's
	 * protection algorithm. The input key can be the instance of
	 * java.security.PublicKey.
	 * 
	 * @param key the verification key.
	 * @return true if verification succeed, else return false;
	 */
	public boolean verifySign(PublicKey key) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException
	{
		if (protection == null)
			return false;
		AlgorithmID id = header.getProtectionAlg();
		if (id == null)
			return false;

		RSAAutoSignature auto = null;
		try
		{
			String signAlg = id.getAlgName();
			// Everything from "with" onward is cut off, so a name such as "SHA256withRSA" passes
			// only "SHA256" to RSAAutoSignature.
			int pos = signAlg.indexOf("with");
			if (pos != -1)
				signAlg = signAlg.substring(0, pos);
			auto = new RSAAutoSignature(key, getProtectedBody(), protection.getAsByteArray(), signAlg);
		}
		catch (Exception ex)
		{
			// Any failure in building the verifier, including ASN.1 errors from
			// getProtectedBody(), is reported as a SignatureException.
			throw new SignatureException(ex.toString());
		}
		return auto.verify();
	}

	public boolean verifySign(PublicKey key, String sigProvider) throws NoSuchAlgorithmException, InvalidKeyException,
			SignatureException
	{
		if (protection == null)
			return false;
		AlgorithmID id = header.getProtectionAlg();
		if (id == null)
			return false;

		RSAAutoSignature auto = null;
		try
		{
			String signAlg = id.getAlgName();
			int pos = signAlg.indexOf("with");
			if (pos != -1)
				signAlg = signAlg.substring(0, pos);
			auto = new RSAAutoSignature(key, getProtectedBody(), protection.getAsByteArray(), signAlg);
		}
		catch (Exception ex)
		{
			throw new SignatureException(ex.toString());
		}
		return auto.verify();
	}

	/**
	 * Sign and set protection based on the given parameters. (The content of
	 * PKIMessage should be already set.)
	 * 
	 * @param key the sign key.
	 * @param ai the algorithm identifier for sign.
	 */
	public void sign(PrivateKey key, AlgorithmID ai) throws InvalidKeyException, SignatureException,
			NoSuchAlgorithmException, NoSuchProviderException
	{
		sign(key, ai, "Lordara");

	}

	/**
	 * Sign and set protection based on the given parameters. (The content of
	 * PKIMessage should be already set.)
	 * 
	 * @param key the sign key.
	 * @param ai the algorithm identifier for sign.
	 * @param provider crypto provider name
	 */
	public void sign(PrivateKey key, AlgorithmID ai, String provider) throws InvalidKeyException, SignatureException,
			NoSuchAlgorithmException
	{
		Signature sig = null;
		try
		{
			sig = Signature.getInstance(ai.getAlgName(), provider);
		}
		catch (NoSuchProviderException e)
		{
			throw new SignatureException(e.toString());
		}

		// The protection algorithm is set before getProtectedBody() because the header is part of
		// the signed data. Setting it after signing would make the signature cover a different
		// header.
		header.setProtectionAlg(ai);

		try
		{
			sig.initSign(key);
			sig.update(getProtectedBody());
			if (protection == null)
				protection = new ASN1BitString();
			protection.setByteArray(sig.sign());
		}
		catch (ASN1Exception e)
		{
			throw new SignatureException(e.toString());
		}
		modified = true;
		// The body cache is invalidated after signing, so later body changes are encoded again.
		// The signature still covers the bytes that were current at signing time.
		contentModified = true;
	}

	public void sign(USIMAdapter usimAdap, AlgorithmID ai, boolean isUseBufferPrivKey) throws InvalidKeyException,
			SignatureException, NoSuchAlgorithmException
	{
		// The header is updated before the data is signed, for the same reason as in the
		// software-key sign().
		header.setProtectionAlg(ai);

		try
		{
			if (protection == null)
				protection = new ASN1BitString();

			byte[] signData = usimAdap.sign(ai, getProtectedBody(), isUseBufferPrivKey);
			protection.setByteArray(signData);
		}
		catch (NoSuchProviderException e)
		{
			throw new SignatureException(e.toString());
		}
		catch (ASN1Exception e)
		{
			throw new SignatureException(e.toString());
		}
		modified = true;
		contentModified = true;
	}

	/**
	 * Verify PKIMessage with the given key by using MAC algorithm.
	 * 
	 * @param key the MAC verification key.
	 * @return true if verification succeed, else return false.
	 */
	public boolean verifyMac(byte[] key)
		throws SignatureException, NoSuchAlgorithmException, InvalidKeyException,
			InvalidAlgorithmParameterException
	{
		return verifyMac(key, "LordaraPKIX");
	}

	/**
	 * Verify PKIMessage with the given key by using MAC algorithm.
	 * 
	 * @param key the MAC verification key.
	 * @param provider crypto provider name
	 * @return true if verification succeed, else return false.
	 */
	public boolean verifyMac(byte[] key, String provider) throws SignatureException, NoSuchAlgorithmException,
																																																								InvalidKeyException,
																																																								InvalidAlgorithmParameterException
	{
		if (protection == null)
			return false;
		AlgorithmID id = header.getProtectionAlg();
		if (id == null)
			return false;

		Mac mac = null;
		AlgorithmParameterSpec spec = null;

		try
		{
			if ("1.2.840.113533.7.66.13".equals(id.getAlg()))
			{
				PBMParameter pbmparam = null;
				// ETRI CMP use null DER object as PBM param
				if (id.getParameter() == null)
				{
					pbmparam = new PBMParameter(); // ETRI setting
					pbmparam.setETRIParam();
				}
				else
				{
					pbmparam = new PBMParameter(id.getParameter());
				}
				spec = pbmparam;
				// When the inner MAC algorithm OID is 1.3.14.3.2.10, the "PasswordBasedMacETRI"
				// implementation is chosen. Any other inner algorithm uses the outer algorithm
				// name.
				if (new String(pbmparam.getMACAlg()).equals("1.3.14.3.2.10"))
				{
					mac = Mac.getInstance("PasswordBasedMacETRI", provider);
				}
				else
				{
					mac = Mac.getInstance(id.getAlgName(), provider);
				}
			}
			else if ("1.2.840.113533.7.66.30".equals(id.getAlg()))
			{
				spec = new DHBMParameter(id.getParameter());
				mac = Mac.getInstance(id.getAlgName(), provider);
			}
			else
			{
				// Only password-based MAC (…66.13) and DH-based MAC (…66.30) are accepted. Any
				// other protection algorithm is rejected.
				throw new NoSuchAlgorithmException(id.getAlg());
			}
		}
		catch (NoSuchProviderException e)
		{
			throw new SignatureException(e.toString());
		}
		catch (ASN1Exception e)
		{
			throw new SignatureException(e.toString());
		}

		byte[] newMac = null;
		try
		{
			mac.init(new CMPMacKey(key), spec);

			mac.update(getProtectedBody());
			newMac = mac.doFinal();
		}
		catch (ASN1Exception e)
		{
			throw new SignatureException(e.toString());
		}

		// A missing or wrong key gives false and does not throw, once the algorithm has been
		// resolved.
		return Arrays.equals(newMac, protection.getAsByteArray());
	}

	/**
	 * Made MAC protection based on the given symmetric key by using the input
	 * algorithm id.
	 * 
	 * @param key shared key data for MAC.
	 * @param ai MAC algorithm id.
	 */
	public void mac(byte[] key, AlgorithmID ai)
		throws SignatureException, NoSuchAlgorithmException, InvalidKeyException,
			InvalidAlgorithmParameterException
	{
		mac(key, ai, "LordaraPKIX");
	}

	/**
	 * Made MAC protection based on the given symmetric key by using the input
	 * algorithm id.
	 * 
	 * @param key shared key data for MAC.
	 * @param ai MAC algorithm id.
	 * @param provider crypto provider name
	 */
	public void mac(byte[] key, AlgorithmID ai, String provider) throws SignatureException,
																																																NoSuchAlgorithmException,
																																																InvalidKeyException,
																																																InvalidAlgorithmParameterException
	{
		Mac mac = null;
		AlgorithmParameterSpec spec = null;

		PBMParameter param = null;

		try
		{
			if ("1.2.840.113533.7.66.13".equals(ai.getAlg()))
			{
				param = new PBMParameter(ai.getParameter());
				spec = param;
			}
			else if ("1.2.840.113533.7.66.30".equals(ai.getAlg()))
			{
				spec = new DHBMParameter(ai.getParameter());
			}
			else
			{
				throw new NoSuchAlgorithmException(ai.getAlg());
			}
		}
		catch (ASN1Exception e)
		{
			throw new SignatureException(e.toString());
		}

		try
		{
			// param is only set for password-based MAC
			if (param != null && param.getMACAlg().equals("1.3.14.3.2.10"))
			{
				mac = Mac.getInstance("PasswordBasedMacETRI", provider);
			}
			else
			{
				mac = Mac.getInstance(ai.getAlgName(), provider);
			}
		}
		catch (NoSuchProviderException e)
		{
			throw new SignatureException(e.toString());
		}

		// The MAC algorithm goes into the header before the MAC is computed, because the header is
		// inside the protected data.
		header.setProtectionAlg(ai);
		try
		{
			mac.init(new CMPMacKey(key), spec);
			mac.update(getProtectedBody());
			if (protection == null)
				protection = new ASN1BitString();
			protection.setByteArray(mac.doFinal());
		}
		catch (ASN1Exception e)
		{
			throw new SignatureException(e.toString());
		}
		contentModified = true;
		this.modified = true;
	}

	public Object clone()
	{
		Object ret = null;
		try
		{
			// Cloning goes through a full encode and decode, which gives an independent deep copy.
			// If that fails, it falls back to a shallow Object.clone().
			byte[] t = this.getEncoded();
			ret = new PKIMessage(t);
		}
		catch (Exception ex)
		{
			try
			{
				ret = super.clone();
			}
			catch (CloneNotSupportedException e)
			{
			}
		}
		return ret;
	}
}
