/*
 * Sends one PKIMessage, in encoded form, as the body of an HTTP request to the context's URI with
 * Content-Type application/pkixcmp. It then decodes the reply body back into a PKIMessage. Each
 * process call opens its own connection, so no state is kept between calls and close has nothing
 * to release.
 */
package com.lordara.pkix.cmp.client.transport.http;

import com.lordara.pkix.cmp.PKIMessage;
import com.lordara.pkix.cmp.client.CMPContext;
import com.lordara.pkix.cmp.client.CMPException;
import com.lordara.pkix.cmp.client.transport.CMPTransport;
import com.lordara.pkix.cmp.client.util.URI;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 *  This class is implementation for HTTP, Content-Type : application/pkixcmp
 *
 */
public class HTTPCMPTransportCMP1999 extends CMPTransport {
	private static final int DEFAULT_PORT = 80;
	private static final String CONTENT_TYPE="application/pkixcmp";

	private URI uri = null;
	/** constructor */
	public HTTPCMPTransportCMP1999(CMPContext ctx) {
		super(ctx);
		uri = ctx.getURI();
	}

	/** process PKIMessage */
	public PKIMessage process(PKIMessage req) throws CMPException {
		PKIMessage ret = null;
		byte[] request = null;
		byte[] response = null;
	
		// get PKIMessage encoded form
		try { 
			// Encoding failures surface as code 1001 before any network activity.
			request = req.getEncoded();
		} catch(Exception e) { 
			throw new CMPException(1, (short)1001, (short)102, (short)104, "fail to make PKIMessage be encoded form");
		}

		// open session
		try { 
			URL url = new URL(uri.toExternalForm());
			HttpURLConnection con = (HttpURLConnection)url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setAllowUserInteraction(false);
			con.setRequestProperty("Content-Length",Integer.toString(request.length));
			con.setRequestProperty("Content-Type", CONTENT_TYPE);
		
			OutputStream out = con.getOutputStream();
			out.write(request);
			out.flush();
			out.close();
		
			// Any status of 300 or above is rejected. This throw sits inside the try, so the catch
			// below wraps it and the caller sees code 2002 with this text inside the message.
			if(con.getResponseCode() >= 300) { 
				throw new CMPException(2, (short)2000, (short)102, (short)104, "response statecode is not 2XX, got ["+con.getResponseCode()+"]");
			}
			// The match is exact, so a header with parameters appended is rejected too. A missing
			// header makes getContentType return null, and the equals call then throws, which also
			// ends as code 2002.
			if(!con.getContentType().equals(CONTENT_TYPE)) { 
				throw new CMPException(2, (short)2001, (short)102, (short)104, "response Content-Type is not "+CONTENT_TYPE +" got ["+con.getContentType()+"]");
			}
		
			int contentLength = con.getContentLength();
		
			InputStream in = con.getInputStream();
		
			if(contentLength == -1) { 
				// length unknown: read until end of stream
				ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
				int bufbyte = in.read();
				while( bufbyte != -1 ) { 
					bufStream.write(bufbyte);
					bufbyte = in.read();
				}
				response =  bufStream.toByteArray();
			}else { 
				// read exactly contentLength bytes, growing the buffer as data arrives
				ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int remaining = contentLength;
				// Worked example: a 10000-byte body is read in chunks of at most 4096, 4096 and
				// 1808 bytes, though read may return fewer. A stream that ends early raises
				// EOFException, reported as 2002.
				while( remaining > 0 ) { 
					int n = in.read(buf, 0, Math.min(buf.length, remaining));
					if( n == -1 ) { 
						throw new EOFException();
					}
					bufStream.write(buf, 0, n);
					remaining -= n;
				}
				response = bufStream.toByteArray();
			}
		} catch(Exception e) { 
			e.printStackTrace();
			throw new CMPException(2, (short)2002, (short)102, (short)104, "error on transport PKIMessage["+e.toString()+"]");
		}

		// decode PKIMessage Encoded Form to PKIMessage;
		try { 
			// Decoding failures get their own code, 1002, so they can be told apart from transport
			// errors.
			ret = new PKIMessage(response);
		} catch(Exception e) { 
			throw new CMPException(1, (short)1002, (short)102, (short)104, "response message is not PKIMessage["+e.toString()+"]");
		}
		return ret;
	}

	/** close session */
	public void close() {
		//not implemented.
	}
}
