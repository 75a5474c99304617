/*
 * Session error carrying the rejected message-type byte so callers can read it back.
 */
package com.lordara.pkix.cmp.transport;

public class InvalidMessageTypeException extends SessionException
{
    private byte type;

    public InvalidMessageTypeException(byte type)
    {
        this.type = type;
    }

    public byte getMessageType()
    {
        return type;
    }
}
