/*
 * Carries PKIMessages to a CMP server over a TCP socket, wrapping each request in a PkiReq
 * transport message and reading one transport message back. process opens the socket on demand and
 * then dispatches on the reply type. A PkiRep yields its PKIMessage, a FinRep yields null, an
 * ErrMsgRep or unknown type raises CMPException, and a PollRep hands control to handlePoll, which
 * repeats PollReq exchanges until a PkiRep arrives. The socket and its streams are shared fields
 * that connect and close set or null together.
 */
package com.lordara.pkix.cmp.client.transport.tcp;

import com.lordara.pki.util.Base64Util;
import com.lordara.pkix.cmp.PKIBody;
import com.lordara.pkix.cmp.PKIMessage;
import com.lordara.pkix.cmp.client.CMPContext;
import com.lordara.pkix.cmp.client.CMPException;
import com.lordara.pkix.cmp.client.transport.CMPTransport;
import com.lordara.pkix.cmp.transport.CMPMessage;
import com.lordara.pkix.cmp.transport.ErrMsgRep;
import com.lordara.pkix.cmp.transport.FinRep;
import com.lordara.pkix.cmp.transport.PkiRep;
import com.lordara.pkix.cmp.transport.PkiReq;
import com.lordara.pkix.cmp.transport.PollRep;
import com.lordara.pkix.cmp.transport.PollReq;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class TCPCMPTransport extends CMPTransport { 
	private InputStream inStream;
	private OutputStream outStream;
	private String host;
	private int port;
	private int version;
	private Socket socket;

	private static final int DEFAULT_PORT = 829;

	private TCPCMPTransport() {};

	/** constructor */
	public TCPCMPTransport(CMPContext ctx) { 
		super(ctx);
		host = ctx.getURI().getHost();
		port = ctx.getURI().getPort();
		// A URI without an explicit port yields -1, so the connection goes to 829.
		if(port == -1) {// use default port 
			port = DEFAULT_PORT;
		}
		// transport message version: RFC2510 for context versions 0 and 1, otherwise PKIX draft
		if(ctx.getVersion() != 1 && ctx.getVersion() != 0) {
			// For example, a context version of 2 lands here.
			version = CMPMessage.VERSION_PKIX_DRAFT;
		} else { 
			version = CMPMessage.VERSION_RFC2510;
		}
	}

	/** constructor */
	public TCPCMPTransport(CMPContext ctx, Socket socket) { 
		// Sets host, port and transport version the same way as the one-argument constructor.
		super(ctx);
		host = ctx.getURI().getHost();
		port = ctx.getURI().getPort();
		if(port == -1) { // use default port
			port = DEFAULT_PORT;
		}
		
		if(ctx.getVersion() != 1 && ctx.getVersion() != 0) {
			version = CMPMessage.VERSION_PKIX_DRAFT;
		} else { 
			version = CMPMessage.VERSION_RFC2510;
		}
	}

	/** process PKIMessage */
	public PKIMessage process(PKIMessage req) throws CMPException {
		PKIMessage ret = null;
		try { 
			PkiReq pkireq = new PkiReq(req);
			// Tags the outgoing PkiReq with the transport version chosen at construction.
			pkireq.setVersion(version); //set the version
			// if cmp session is not open, then make session
			if(socket == null || socket.isClosed()) {
				try { 
					connect(host, port);
				} catch(IOException ie) {
					ie.printStackTrace();
				}
			}
			// confirmations are sent without waiting for a response
			if((ctx.getVersion() == 1 || ctx.getVersion() == 0)&&req.getContentType() == PKIBody.conf) {
				// terminate the connection
				outStream.write(pkireq.getEncoded());
				outStream.flush();
				// Closing after a confirmation ends the session, so the next process call opens a
				// fresh socket.
				close();
				return null;
			} else {
				//send the PKIMessage.
				byte[] reqMsg = pkireq.getEncoded();
				// Prints the encoded request as Base64 to standard output before sending.
				System.out.println("CMP : "+(new String(Base64Util.encode(reqMsg))));
				outStream.write(pkireq.getEncoded());
				outStream.flush();
				// judge the response
				CMPMessage cmpres = CMPMessage.getInstance(inStream);
				// The close happens before the reply is examined. The message already read is
				// still used, and the null socket makes the next call reconnect.
				if( cmpres.shouldClose() ){
					close();
				}
				// A poll that fails throws from handlePoll.
				if( cmpres instanceof PollRep ){
					ret = handlePoll((PollRep)cmpres);
				} else if( cmpres instanceof ErrMsgRep ) {
					int category = ((ErrMsgRep)cmpres).getErrorCategory();
					int errorCode = ((ErrMsgRep)cmpres).getErrorCode();
					String msg = ((ErrMsgRep)cmpres).getMessage();
					throw new CMPException(2, (short)2003, (short)103, (short)104, "get error message response category["+category+"] errorcode ["+errorCode+"] msg ["+msg+"]");
				} else if( cmpres instanceof PkiRep ) {
					ret = ((PkiRep)cmpres).getPKIMessage();
				} else if( cmpres instanceof FinRep ) {
					ret = null;
				} else {
					// unexpected message type.
					throw new CMPException(2, (short)2004, (short)103, (short)104, "unexpected transport msg");
				}
			}
			return ret;
		} catch(CMPException ce) { 
			ce.printStackTrace();
			throw ce;
		} catch(Exception e ) { 
			e.printStackTrace();
			throw new CMPException(2, (short)2002, (short)103, (short)104, "error on trasnport PKIMessage["+e.toString()+"]");
		}
	}

	private PKIMessage handlePoll(PollRep pollrep) throws Exception {
		PKIMessage ret = null;

		// start polling
		try { 
			boolean loop = true;
			while(loop) { 
				// Worked example: a check time of 5 waits 5000 ms before each poll, always using
				// the time from the latest PollRep.
				Thread.sleep(pollrep.getCheckTime() * 1000); //sleep to check time
				PollReq pollreq = new PollReq(pollrep.getPollRef());
				// Only a null socket triggers a reconnect here. close sets socket to null, so a
				// reply that asked to close is followed by a new connection.
				if(socket == null) { // not connected yet.
					connect(host,port);
				}
				outStream.write(pollreq.getEncoded());
				outStream.flush();
				// judge the response
				CMPMessage cmpres = CMPMessage.getInstance(inStream); 
				if( cmpres.shouldClose() ){
					close();
				}
				if( cmpres instanceof PollRep ){
					// Replacing pollrep makes the next round use the server's new check time and
					// poll reference.
					pollrep = (PollRep)cmpres;
				} else if( cmpres instanceof ErrMsgRep ) {
					int category = ((ErrMsgRep)cmpres).getErrorCategory();
					int errorCode = ((ErrMsgRep)cmpres).getErrorCode();
					throw new CMPException(2, "get error message response category["+category+"] errorcode ["+errorCode+"]");
				} else if( cmpres instanceof PkiRep ) {
					loop = false;
					ret = ((PkiRep)cmpres).getPKIMessage();
				} else {
					// unexpected message type.
					throw new CMPException(2, "unexpected transport msg");
				}
			} //while - polling
		} catch ( Exception e ){ 
			// any failure ends polling and reaches the caller
			throw e;
		}
		return ret;
	}

	//open session to the host.
	private void connect(String host, int port) throws IOException {
		try {
			// close cmp session
			close();

			// Any earlier socket has just been released by close, so only one connection is held
			// at a time.
			socket = new Socket(host, port);
			inStream = socket.getInputStream();
			outStream = socket.getOutputStream();
		} catch( IOException ioe ) {         
			throw ioe;
		}
	}
	
	//close io stream and  socket.
	public void close() throws IOException {
		try {
			//close input/outputstream & socket
			if( inStream != null ) { 
				inStream.close(); 
				// Nulling each field after closing lets close run twice without error and lets
				// process detect that it must reconnect.
				inStream = null;
			}
			if( outStream != null ) { 
				outStream.close(); 
				outStream = null;
			}
			if( socket != null ) { 
				socket.close(); 
				socket = null;
			}
		} catch( IOException ioc ) {
			throw ioc;
		}
	}
}
