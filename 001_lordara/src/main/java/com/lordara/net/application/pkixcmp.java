/*
 * Content handler for application/pkixcmp bodies that reads exactly Content-Length bytes and
 * parses them as one PKIMessage. An unknown length, a short read or an ASN.1 decoding error
 * reaches the caller as IOException; for a decoding error, its stack trace is printed first.
 */
package com.lordara.net.application;

import com.lordara.asn1.ASN1Exception;
import com.lordara.pkix.cmp.PKIMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

public class pkixcmp extends DefaultContentHandler {

    public Object getContent(URLConnection conn) throws IOException {
		System.err.println("CONTENT HANDLER WERE CALLED");
		int contentLen = conn.getContentLength();
		System.err.println("Content-Length : "+contentLen);
		InputStream in = conn.getInputStream();

		byte[] b = readContent(in, contentLen);
		
		try {
			return new PKIMessage(b);
		} catch (ASN1Exception ex) {
			ex.printStackTrace();
			throw new IOException("Failed to decode CMP data : "+ex.getMessage());
		}
	}

	/**
	 * Reads exactly len bytes in passes of at most 8192. The length -1 throws and 0 returns an
	 * empty array.
	 */
	private static byte[] readContent(InputStream in, int len) throws IOException {
		if(len < 0) throw new IOException("Invalid Content-Length : "+len);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(len, 8192));
		byte[] buf = new byte[8192];
		while(len > 0) {
			int l = in.read(buf, 0, Math.min(buf.length, len));
			if(l < 0) throw new IOException("Can't read complete content");
			bos.write(buf, 0, l);
			len -= l;
		}
		return bos.toByteArray();
	}
}
