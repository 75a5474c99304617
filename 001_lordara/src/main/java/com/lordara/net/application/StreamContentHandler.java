/*
 * Gives stream-based content handlers a helper that fills an entire byte array, looping because
 * one read may return fewer bytes.
 */
package com.lordara.net.application;

import java.io.IOException;
import java.io.InputStream;
import java.net.ContentHandler;

abstract class StreamContentHandler extends ContentHandler {

	protected void sureRead(InputStream is, byte[] buf) throws IOException {
		int len		= buf.length;
		int	off		= 0;
		int _off		= 0;

		while (len > 0) {
			_off = is.read(buf, off, len);
			// A negative count means the stream ended before the array filled.
			if (_off < 0) {
				throw new IOException("Can't read complete content");
			}
			len -= _off;
			off += _off;
		}
	}
}
