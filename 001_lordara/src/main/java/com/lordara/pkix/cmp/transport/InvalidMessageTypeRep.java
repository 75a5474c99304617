/*
 * Builds a client-error reply with a fixed byte and the offending message type.
 */
package com.lordara.pkix.cmp.transport;

public final class InvalidMessageTypeRep extends ErrMsgRep 
{
	public InvalidMessageTypeRep(byte messageType)
	{
		super(
			CLIENT_ERROR, 
			(byte) 1, 
			messageType, 
			"Invalid Message Type");
	}
}
