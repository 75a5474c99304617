/*
 * Sends one DER-encoded CMP request per call as an HTTP POST to a fixed URL and parses the reply
 * body into a PKIMessage. request first resets statusCode, msg and rep, so the getters afterward
 * report only on the latest call. rep is set only when the response has status 200, exactly the
 * application/pkixcmp type, and a fully read body. Each raw body that reaches parsing is also
 * written to a file in the working directory. No connection is kept between calls, so close does
 * nothing and clone needs only the URL.
 */
package com.lordara.net;

import com.lordara.asn1.ASN1Exception;
import com.lordara.pkix.cmp.PKIMessage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpCmpTransport implements CMPTransport {

    URL url;
    int statusCode;
    String msg;
    PKIMessage rep;

    public HttpCmpTransport(URL u) {
        url = u;
    }

    /**
     * Returns 0 with the parsed reply available from getPKIMessage, or 1 when the status or
     * content type is rejected. Read, write and decoding failures are thrown as IOException
     * instead.
     */
    public int request(PKIMessage req) throws IOException {

        HttpURLConnection conn;
        InputStream is = null;
        DataOutputStream os = null;

        rep = null;
        msg = null;
        statusCode = 0;

        // send request

        try {
            conn = (HttpURLConnection)url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-type", "application/pkixcmp");
            conn.setRequestProperty("Connection", "Keep-Alive");
            os = new DataOutputStream(conn.getOutputStream());
            os.write(req.getEncoded());
            os.flush();

            // get response

            is = conn.getInputStream();
            System.err.println("Available : "+is.available());
            
            statusCode = conn.getResponseCode();
            String mime = conn.getHeaderField("Content-type");

            if(statusCode != HttpURLConnection.HTTP_OK) {
                System.err.println("Status : "+statusCode);
                return 1;
            }
            
            // A reply without a Content-type header fails the match; the match is exact, so a
            // parameter such as a charset fails it too.
            if(!"application/pkixcmp".equals(mime)) {
                System.err.println("MIME : "+mime);
                return 1;
            }

            // A missing Content-Length gives 0, so the loop reads nothing and the message is built
            // from an empty array. A value of 20000 is read in chunks of at most 8192, 8192 and
            // 3616 bytes.
            int length = conn.getHeaderFieldInt("Content-Length", 0);
            if(length < 0) throw new IOException("Invalid Content-Length : "+length);
            // Caps the initial buffer so that a large declared length is not allocated all at
            // once.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(length, 8192));
            byte[] buf = new byte[8192];
            while(length > 0) {
                int l = is.read(buf, 0, Math.min(buf.length, length));
                // End of stream before the declared length is reached means the body is truncated.
                if(l < 0) throw new IOException("Can't read complete response");
                bos.write(buf, 0, l);
                length -= l;
            }
            byte[] data = bos.toByteArray();

			// dump the raw response to a file named after the current time; a dump that cannot
			// be written does not fail the request
			try (FileOutputStream fos = new FileOutputStream(""+System.currentTimeMillis())) {
				fos.write(data);
			} catch (IOException ex) {
			}


            rep = new PKIMessage(data);
        } catch (IOException ex) {
            throw ex;
        } catch (ASN1Exception ex) {
            // ASN1Exception from parsing is turned into IOException, so callers handle a single
            // exception type.
            throw new IOException("Failed to encode/decode PKIMessage from server");
        } finally {
            // Both streams are closed here on every path, including the early returns of 1.
            if(is != null) try { is.close(); } catch (Exception ex) {}
            if(os != null) try { os.close(); } catch (Exception ex) {}
        }

        return 0;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return msg;
    }

    public PKIMessage getPKIMessage() {
        return rep;
    }

    public void close() {
    }

    public Object clone() {
        return (new HttpCmpTransport(url));
    }
}
