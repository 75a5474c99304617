/*
 * Wraps a PKIMessage as a PKI_REQ request, whose type value equals PKI_MSG. Encoding sends preset
 * raw bytes if given and otherwise encodes msg. Decoding always parses the body into a new
 * PKIMessage.
 */
package com.lordara.pkix.cmp.transport;

import com.lordara.asn1.IllegalEncodingException;
import com.lordara.pkix.cmp.PKIMessage;

/**
 * CMP MACP PkiMessage Wrapper.
 */
public class PkiReq extends CMPMessage
{
	PKIMessage msg;

	byte[] raw;

	public PkiReq()
	{
		type = PKI_REQ;
	}

	/**
	 * The bytes are sent as they are, and getPKIMessage returns null until a decode runs.
	 */
	public PkiReq(byte[] encoded)
	{
		type = PKI_REQ;
		msg = null;
		raw = encoded;
	}

	public PkiReq(PKIMessage msg)
	{
		type = PKI_REQ;
		this.msg = msg;
	}

	protected byte[] encodeValue()
	{
		// Raw bytes take precedence over msg whenever both are set.
		if (raw != null)
			return raw;
		try
		{
			return msg.getEncoded();
		}
		catch (IllegalEncodingException e)
		{
			return null;
		}
	}

	protected void decodeValue(byte[] in) throws IllegalEncodingException
	{
		msg = new PKIMessage(in);
	}

	public PKIMessage getPKIMessage()
	{
		return msg;
	}
}
