package com.lordara.pkix.cmp.transport;

import com.lordara.asn1.IllegalEncodingException;

/**
 * CMP MACP final reply; its content is a single zero byte.
 */
public class FinRep extends CMPMessage
{
	/**
	 * Shared by every instance and returned without copying.
	 */
	private static byte[] content = new byte[1];

	public FinRep()
	{
		type = FIN_REP;
	}

	protected byte[] encodeValue()
	{
		return content;
	}

	/**
	 * The content is ignored on decode.
	 */
	protected void decodeValue(byte[] in) throws IllegalEncodingException
	{
	}
}
