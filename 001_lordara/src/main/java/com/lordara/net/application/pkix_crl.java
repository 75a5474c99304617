/*
 * Content handler that turns an HTTP body holding revocation-list data into Java CRL objects.
 * getContent reads exactly Content-Length bytes through readContent. It then decodes them with the
 * X.509 CertificateFactory of the provider named "Lordara", trying a single CRL first and a
 * collection second. The result is one CRL or a Collection of them, and each failure reaches the
 * caller as IOException.
 */
package com.lordara.net.application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.security.NoSuchProviderException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public class pkix_crl extends DefaultContentHandler {

    public Object getContent(URLConnection conn) throws IOException {
		System.err.println("CONTENT HANDLER WERE CALLED");
		int contentLen = conn.getContentLength();
		System.err.println("Content-Length : "+contentLen);
		InputStream in = conn.getInputStream();

        byte[] b = readContent(in, contentLen);

        CertificateFactory cf = null;
        try {
            // Needs the provider registered under the name "Lordara"; any lookup failure surfaces
            // as IOException.
            cf = CertificateFactory.getInstance("X.509", "Lordara");
        } catch (NoSuchProviderException ex) {
            throw new IOException("Can't find LORDARA provider : "+ex.getMessage());
        } catch (CertificateException ex) {
            throw new IOException("Can't find LORDARA provider : "+ex.getMessage());
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(b);

        Object ret = null;
        
        try {
            try {
                ret = cf.generateCRL(bais);
            } catch (CRLException cex) {
                // With no mark set, the reset returns to position 0, so the collection attempt
                // rereads the whole body instead of continuing after the failed parse.
                bais.reset();
                try {
                	ret = cf.generateCRLs(bais);
                } catch (CRLException cex2) {
                    throw new IOException("Failed to decode Certificate data : "+cex2.getMessage());
                }
            }
        } finally {
            if(bais != null) try { bais.close(); } catch (Exception ex) {}
        }

		return ret;
	}

    /**
     * Rejects a length of -1 (unknown length), returns an empty array for 0, and otherwise reads
     * at most 8192 bytes per pass. For example, 10000 is read as 8192 then 1808, failing if the
     * stream ends first.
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
