/*
 * Gives content handlers a helper that fills a whole byte array from a stream, looping until every
 * byte has arrived.
 */
package com.lordara.net.application;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ContentHandler;

abstract class DefaultContentHandler extends ContentHandler
{
	protected void sureRead(InputStream is, byte[] data) throws IOException
	{
		int rdOffset= 0;
		int rdLen   = data.length;
		
		// A zero-length array skips the loop and reads nothing.
		while (rdLen > 0) {
			int nRead = is.read(data, rdOffset, rdLen);
			// stream ended before the buffer was filled
			if (nRead < 0) {
				throw new EOFException();
			}
			rdLen -= nRead;
			rdOffset += nRead;
		}
	}
}
