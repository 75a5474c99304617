package com.lordara.pkix.cmp.transport;

/**
 * Thrown when the peer closes the connection or reading from it fails.
 */
public class SessionClosedException extends SessionException
{
	/**
	 * msg is passed on unchanged as the exception's message.
	 */
	public SessionClosedException(String msg)
	{
		super(msg);
	}
}
