/*
 * Maps a MIME type to one of the three content handlers in com.lordara.net.application by exact,
 * case-sensitive string match, with six certificate types sharing the certificate handler. Any
 * other type gets null, which leaves java.net to its own handler lookup.
 */
package com.lordara.net;

import com.lordara.net.application.pkix_cert;
import com.lordara.net.application.pkix_crl;
import com.lordara.net.application.pkixcmp;

import java.net.ContentHandler;
import java.net.ContentHandlerFactory;

public class PKIContentHandlerFactory implements ContentHandlerFactory {
	
	public ContentHandler createContentHandler(String mime) {
		System.err.println("CONTENT HANDLER FACTORY CALLED : "+mime);
		if(mime.equals("application/pkixcmp"))
			return (new pkixcmp());
		else if(mime.equals("application/pkix-cert") || mime.equals("application/x-x509-ca-cert") || mime.equals("application/x-x509-ca-ra-cert") || mime.equals("application/x-x509-user-cert") || mime.equals("application/x-x509-server-cert") || mime.equals("application/x-x509-email-cert"))
			return (new pkix_cert());
		else if(mime.equals("application/pkix-crl"))
			return (new pkix_crl());

		return null;
	}
}
