package com.lordara.pkix.cmp.transport;

/**
 * Thrown for a message length that is out of range or too short for its header.
 */
public class InvalidMessageLengthException extends SessionException
{
	/**
	 * Carries no message; the exception type alone names the cause.
	 */
	public InvalidMessageLengthException()
	{
		super();
	}
}
