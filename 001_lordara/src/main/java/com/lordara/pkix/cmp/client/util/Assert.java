/*
 * Throws a plain Exception with the given message when a condition is false.
 */
package com.lordara.pkix.cmp.client.util;

public class Assert {
	// check assertion.
	public static void assertParam(boolean exp, String msg) throws Exception
	{
		if (!exp)
		{
			throw new Exception(msg);
		}
	}
}
