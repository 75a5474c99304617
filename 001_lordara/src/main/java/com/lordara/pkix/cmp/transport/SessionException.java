/*
 * Checked exception for session failures.
 */
package com.lordara.pkix.cmp.transport;

public class SessionException extends Exception 
{
	public Exception e;

	public SessionException()
	{   
		super();
	}
	
	public SessionException(String msg)
	{
		super(msg);		
	}
	
	public SessionException(String msg, Exception e)
	{
		super(msg);
		// The cause is kept only in this field, not in the Throwable cause chain.
		this.e = e;
	}
}
