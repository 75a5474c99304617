/*
 * Client-error reply for an unrecognised poll ID; the int ID is packed into four bytes and set as
 * its data.
 */
package com.lordara.pkix.cmp.transport;

public final class InvalidPollIDRep extends ErrMsgRep 
{
	public InvalidPollIDRep(int pollID)
	{
		super(
			CLIENT_ERROR, 
			(byte) 2, 
			null, 
			"Invalid Poll ID"
		);

		byte[] pollIDbyte = new byte[4];
		ByteIntConvertor.int2byte(pollID, pollIDbyte, 0);
		this.setData(pollIDbyte);
	}
}
