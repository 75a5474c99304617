/*
 * A poll reply whose 8-byte body holds two ints: pollID at offset 0 and ttcb at offset 4. Both are
 * written and read with ByteIntConvertor in the same order.
 */
package com.lordara.pkix.cmp.transport;

import com.lordara.asn1.IllegalEncodingException;

/**
 * CMP MACP Poll Reply.
 */
public final class PollRep extends CMPMessage
{
	// Poll reference.
	int pollID;

	// Time to check back.
	int ttcb;

	/**
	 * Both fields stay 0 until decodeValue fills them.
	 */
	public PollRep()
	{
		type = POLL_REP;
	}

	protected byte[] encodeValue()
	{
		byte[] tmp = new byte[8];
		ByteIntConvertor.int2byte(pollID, tmp, 0);
		ByteIntConvertor.int2byte(ttcb, tmp, 4);
		return tmp;
	}

	protected void decodeValue(byte[] in) throws IllegalEncodingException
	{
		// A body under 8 bytes is rejected, and any bytes after the eighth are ignored.
		if (in.length < 8)
			throw new IllegalEncodingException();
		pollID = ByteIntConvertor.byte2int(in, 0);
		ttcb = ByteIntConvertor.byte2int(in, 4);
	}

	public PollRep(int pollID, int ttcb)
	{
		type = POLL_REP;
		this.pollID = pollID;
		this.ttcb = ttcb;
	}

	public int getPollRef()
	{
		return pollID;
	}

	public int getCheckTime()
	{
		return ttcb;
	}
}
