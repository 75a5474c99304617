/*
 * Gives content handlers a helper that fills a whole byte array from a stream, repeating partial
 * reads until full.
 */
package com.lordara.net.application;

import java.io.IOException;
import java.io.InputStream;
import java.net.ContentHandler;

abstract class ReadFullyContentHandler extends ContentHandler {
    protected void sureRead(InputStream is, byte[] value) throws IOException {
        int index = 0;
        int left = value.length;

        while(left > 0) {
            int read = is.read(value, index, left);
            // A negative count means the stream ended first, so a 10-byte array over a 6-byte
            // stream throws.
            if (read < 0) {
                throw new IOException("Can't read complete content");
            }
            left -= read;
            index += read;
        }
    }
}
