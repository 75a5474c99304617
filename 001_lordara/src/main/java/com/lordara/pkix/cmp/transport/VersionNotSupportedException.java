package com.lordara.pkix.cmp.transport;

/**
 * Thrown for a transport version that is not supported.
 */
public class VersionNotSupportedException extends SessionException
{
	/**
	 * Carries no message; the exception type alone names the cause.
	 */
	public VersionNotSupportedException()
	{
		super();
	}
}
