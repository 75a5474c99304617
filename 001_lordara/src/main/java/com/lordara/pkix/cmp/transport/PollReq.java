/*
 * A poll request whose 4-byte body holds only the poll reference, written and read with
 * ByteIntConvertor at offset 0.
 */
package com.lordara.pkix.cmp.transport;

import com.lordara.asn1.IllegalEncodingException;

/**
 * CMP MACP Poll Request.
 */
public final class PollReq extends CMPMessage
{
	int pollID;

	/**
	 * pollID stays 0 until decodeValue sets it.
	 */
	public PollReq()
	{
		type = POLL_REQ;
	}

	protected byte[] encodeValue()
	{
		byte[] tmp = new byte[4];
		ByteIntConvertor.int2byte(pollID, tmp, 0);
		return tmp;
	}

	protected void decodeValue(byte[] in) throws IllegalEncodingException
	{
		// A body under 4 bytes is rejected, and any bytes after the fourth are ignored.
		if (in.length < 4)
			throw new IllegalEncodingException();
		pollID = ByteIntConvertor.byte2int(in, 0);
	}

	public PollReq(int pollID)
	{
		type = POLL_REQ;
		this.pollID = pollID;
	}

	public int getPollRef()
	{
		return pollID;
	}
}
