/*
 * Carries CMP messages over a raw TCP socket: it wraps each request in a PkiReq frame tagged with
 * the transport version and reads one CMPMessage frame back. request opens the socket and its
 * streams on first use and keeps them for later calls until close runs, called either by the
 * caller or when a reply asks for it. An error reply carrying a different version triggers one
 * renegotiation and retry. The outcome of each call is left in statusCode, msg and rep for the
 * getters.
 */
package com.lordara.net;

import com.lordara.pkix.cmp.PKIMessage;
import com.lordara.pkix.cmp.transport.CMPMessage;
import com.lordara.pkix.cmp.transport.ErrMsgRep;
import com.lordara.pkix.cmp.transport.PkiRep;
import com.lordara.pkix.cmp.transport.PkiReq;
import com.lordara.pkix.cmp.transport.SessionClosedException;
import com.lordara.pkix.cmp.transport.SessionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class TcpCmpTransport implements CMPTransport {

    /**
     * Transport version bytes that the client may start from and may renegotiate away from.
     */
    public static final byte RFC2510 = 0x00;
    public static final byte PKIX_DRAFT = 0x0A;
    
    /**
     * Values placed in statusCode when request returns 1.
     */
    public static final int UNSUPPORTED_VERSION = 0;
    public static final int VERSION_NEGO_FAILED = 1;
    public static final int UNSUPPORTED_STATE   = 2;
    public static final int SERVER_ERROR        = 3;

    String host;
    int port;
    byte version;
    /**
     * Set after the first renegotiation and never cleared, so for the rest of this object's life a
     * later version mismatch fails instead of retrying.
     */
    boolean  versionNegotiated;

    Socket sock;
    InputStream is;
    OutputStream os;

    int statusCode;
    String msg;
    PKIMessage rep;

    public TcpCmpTransport(String h, int p) {
        this(h, p, RFC2510);
    }

    public TcpCmpTransport(String h, int p, byte v) {
        host = h;
        port = p;
        version = v;
    }

// request returns
//    0: Succeed, call the getPKIMessage() and get PKIMessage to process

//    When error occurres, caller call following interfaces to collect more information
//      int getStatusCode();
//      String getMessage();

    public int request(PKIMessage req) throws IOException {
        try {
            if(null == sock) {
                sock = new Socket(host, port);
                is = sock.getInputStream();
                os = sock.getOutputStream();
            }

            statusCode = 0;
            msg = null;
            rep = null;

            PkiReq creq = new PkiReq(req);
            creq.setVersion(version);
            creq.writeTo(os);

            // Blocks until one framed message arrives on the socket.
            CMPMessage crep = CMPMessage.getInstance(is);

            // Closing here nulls sock, so the recursive retry below or the next call opens a new
            // connection.
            if(crep.shouldClose()) {
                close();
            }

            if(crep instanceof PkiRep) {
                rep = ((PkiRep)crep).getPKIMessage();

                // Set PKIMessage..
                return 0;
            }

            if(!(crep instanceof ErrMsgRep)) {
                statusCode = UNSUPPORTED_STATE;
                msg = "unsupported transaction state";

                // return failed value...
                return 1;
            }

            // An error reply in the version we sent is a server error, not a version mismatch.
            if (version == crep.getVersion()) {
                statusCode = SERVER_ERROR;
                // return failed value...
                msg = ((ErrMsgRep)crep).getMessage();
                return 1;
            }
            
            if(versionNegotiated) {
                statusCode = VERSION_NEGO_FAILED;
                msg = "version negotiation was failed";

                // return failed value...
                return 1;
            }

            // Only RFC2510 and PKIX_DRAFT may be renegotiated from.
            if(version != RFC2510 && version != PKIX_DRAFT) {
                statusCode = UNSUPPORTED_VERSION;
                msg = "unsupported TCP transport protocol version";

                // return failed value...
                return 1;
            }

            // retry once with the version the server answered with
            version = (byte)crep.getVersion();
            versionNegotiated = true;

            // Example: starting at RFC2510 (0x00), an ErrMsgRep tagged 0x0A sets version to 0x0A
            // and the request is resent. If that reply is again an error tagged 0x0A, the call
            // ends as SERVER_ERROR. An error tagged with any other version ends as
            // VERSION_NEGO_FAILED.
            return request(req);
        }
        catch (SessionClosedException ex) {
            // Both session exception types reach the caller as IOException, with a fixed message
            // or one carrying the original text.
            throw new IOException("Session Closed while reading response");
        }
        catch (SessionException ex) {
            throw new IOException("Failed to send/read message : " + ex.getMessage());
        }
    }

    public int getStatusCode() {
        // return statusCode
        return statusCode;
    }

//      - return status msg
    public String getMessage() {
        return msg;
    }

    public PKIMessage getPKIMessage() {
        return rep;
    }

    /**
     * Each resource is closed on its own and its field nulled, so calling close twice does no harm
     * and the next request opens a fresh socket.
     */
    public void close() {
        if(os != null) {
            try { os.close(); } catch (Exception ex) {}
        }
        os = null;

        if(is != null) {
            try { is.close(); } catch (Exception ex) {}
        }
        is = null;

        if(sock != null) {
            try { sock.close(); } catch (Exception ex) {}
        }
        sock = null;
    }

    public Object clone() {
        // The copy keeps the possibly renegotiated version but starts with no socket and with
        // versionNegotiated false.
        return (new TcpCmpTransport(host, port, version));
    }
}
