/*
 * Exercises the CMP transports and the URL content handlers over loopback sockets. A CA started
 * once for the class answers HTTP and TCP requests, and a JDK HttpServer on an ephemeral port
 * serves fixed bodies with a chosen status, Content-Type and announced length, one context per
 * path. Two tests instead run a peer thread on a ServerSocket, accepting one connection and
 * scripting the CA's replies, so the error and polling paths can be reached. Each request sends
 * the unprotected genm built by genm(), and a successful reply is recognised by its body type 22,
 * genp.
 */
package com.lordara.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lordara.Fixtures;
import com.lordara.pkix.cmp.PKIMessage;
import com.lordara.pkix.cmp.client.CMPContext;
import com.lordara.pkix.cmp.client.CMPException;
import com.lordara.pkix.cmp.client.PKIMessageFormatter_SignGate;
import com.lordara.pkix.cmp.client.transport.tcp.TCPCMPTransport;
import com.lordara.pkix.cmp.transport.CMPMessage;
import com.lordara.pkix.cmp.transport.ErrMsgRep;
import com.lordara.pkix.cmp.transport.PollRep;
import com.lordara.x509.X509CRLImpl;
import com.lordara.x509.X509CertImpl;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyPair;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.ca.StandInCA;

/**
 * The com.lordara.net transports against the stand-in CA, and the URL content handlers.
 */
public class NetTest {

	private static StandInCA ca;
	/**
	 * Shared by all tests; since each context path can be created only once, every served path in
	 * this class is distinct.
	 */
	private static HttpServer server;

	@BeforeClass
	public static void start() throws Exception {
		Fixtures.providers();
		ca = new StandInCA();
		ca.start(0, 0, 0);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		ca.stop();
		server.stop(0);
	}

	/**
	 * An unprotected genm, as the SignGate formatter writes it.
	 */
	private static PKIMessage genm() throws Exception {
		CMPContext ctx = new CMPContext(1);
		ctx.setSender(1, " ");
		ctx.setRecipient(1, " ");
		ctx.setSenderKID("REF0001".getBytes());
		ctx.setGENMType(1);
		// 21 and 22 are the genm and genp choices of the CMP PKIBody, which the tests check as
		// content types.
		return PKIMessageFormatter_SignGate.format(ctx, 21);
	}

	/**
	 * Serves body with the status and Content-Type at path of the test's server; a length other
	 * than the body's is announced as given.
	 */
	private static URL serve(String path, int status, String type, byte[] body, int length) throws Exception {
		// HttpServer.createContext throws IllegalArgumentException for a path that already has a
		// context, so each call needs a new path.
		server.createContext(path, x -> {
			if (type != null)
				x.getResponseHeaders().set("Content-Type", type);
			// With a length larger than the body, the exchange closes short and the client sees
			// the connection end before the announced length.
			x.sendResponseHeaders(status, length);
			try {
				x.getResponseBody().write(body);
			} finally {
				x.close();
			}
		});
		return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
	}

	@Test
	public void httpTransportGetsTheGenp() throws Exception {
		HttpCmpTransport t = new HttpCmpTransport(new URL("http://127.0.0.1:" + ca.getHttpPort() + "/"));
		// request returns 0 when a PKIMessage was read, and 1 otherwise, as the following cases
		// show.
		assertEquals(0, t.request(genm()));
		assertEquals(22, t.getPKIMessage().getContentType());

		byte[] reply = t.getPKIMessage().getEncoded();
		// The genp from the CA is replayed here, so only the status or type decides the outcome:
		// 202, text/plain and a missing type each give 1.
		t = new HttpCmpTransport(serve("/accepted", 202, "application/pkixcmp", reply, reply.length));
		assertEquals(1, t.request(genm()));
		assertEquals(202, t.getStatusCode());
		t = new HttpCmpTransport(serve("/text", 200, "text/plain", reply, reply.length));
		assertEquals(1, t.request(genm()));
		assertNull(t.getPKIMessage());
		t = new HttpCmpTransport(serve("/untyped", 200, null, reply, reply.length));
		assertEquals(1, t.request(genm()));
	}

	/**
	 * The reply is still taken when its dump file cannot be written: here every name the dump
	 * may take in the next seconds is a folder already.
	 */
	@Test
	public void httpTransportGetsTheGenpWithoutItsDump() throws Exception {
		HttpCmpTransport t = new HttpCmpTransport(new URL("http://127.0.0.1:" + ca.getHttpPort() + "/"));
		long now = System.currentTimeMillis();
		// One folder per millisecond from now covers about five seconds of timestamp names, so any
		// dump file named that way cannot be created.
		File[] taken = new File[5000];
		for (int i = 0; i < taken.length; i++)
			(taken[i] = new File("" + (now + i))).mkdir();
		try {
			assertEquals(0, t.request(genm()));
			assertEquals(22, t.getPKIMessage().getContentType());
		} finally {
			// File.delete removes these folders because they are still empty.
			for (int i = 0; i < taken.length; i++)
				taken[i].delete();
		}
	}

	/**
	 * An error reply that ends the CA's polling reaches the caller of the client transport.
	 */
	@Test
	public void clientTcpTransportReportsAnErrorAfterPolling() throws Exception {
		// The peer thread answers the first request with a PollRep, reads the poll that follows,
		// and then replies with an ErrMsgRep; setVersion echoes the framing of the request.
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread peer = new Thread(() -> {
				try (Socket s = ss.accept()) {
					CMPMessage req = CMPMessage.getInstance(s.getInputStream());
					PollRep poll = new PollRep(1, 0);
					poll.setVersion(req);
					poll.writeTo(s.getOutputStream());
					CMPMessage.getInstance(s.getInputStream());
					ErrMsgRep err = new ErrMsgRep(ErrMsgRep.SERVER_ERROR, (byte) 0, null, "busy");
					err.setVersion(req);
					err.writeTo(s.getOutputStream());
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			peer.start();
			CMPContext ctx = new CMPContext(2);
			ctx.setURI(new com.lordara.pkix.cmp.client.util.URI("cmp://127.0.0.1:" + ss.getLocalPort()));
			try {
				// process must end in CMPException; returning normally fails the test.
				new TCPCMPTransport(ctx).process(genm());
				fail("polling ended in an error and the transport returned");
			} catch (CMPException expected) {
			}
			// Joined inside the try block so the peer finishes before the ServerSocket closes.
			peer.join();
		}
	}

	@Test
	public void tcpTransportUsesOneSocketInBothFramings() throws Exception {
		byte[] versions = { TcpCmpTransport.RFC2510, TcpCmpTransport.PKIX_DRAFT };
		for (int i = 0; i < versions.length; i++) {
			TcpCmpTransport t = new TcpCmpTransport("127.0.0.1", ca.getTcpPort(false), versions[i]);
			assertEquals(0, t.request(genm()));
			// The socket field is read directly; the second request must reuse it, in both
			// framings.
			Socket first = t.sock;
			assertEquals(0, t.request(genm()));
			assertSame(first, t.sock);
			assertEquals(22, t.getPKIMessage().getContentType());
			t.close();
		}
	}

	@Test
	public void tcpTransportReportsAServerError() throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread peer = new Thread(() -> {
				try (Socket s = ss.accept()) {
					CMPMessage.getInstance(s.getInputStream());
					// No setVersion here: the error reply is written in the ErrMsgRep's own
					// framing, and the transport must still report SERVER_ERROR with the text
					// busy.
					new ErrMsgRep(ErrMsgRep.SERVER_ERROR, (byte) 0, null, "busy").writeTo(s.getOutputStream());
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			peer.start();
			TcpCmpTransport t = new TcpCmpTransport("127.0.0.1", ss.getLocalPort());
			assertEquals(1, t.request(genm()));
			assertEquals(TcpCmpTransport.SERVER_ERROR, t.getStatusCode());
			assertEquals("busy", t.getMessage());
			peer.join();
		}
	}

	@Test
	public void contentHandlersReadPKIBodies() throws Exception {
		// URLConnection.setContentHandlerFactory may be set only once per JVM and throws Error on
		// a second call, so only this test sets it.
		URLConnection.setContentHandlerFactory(new PKIContentHandlerFactory());
		KeyPair keys = Fixtures.keyPair();
		// The CRL is only compared by its encoding, so any fresh key can sign it.
		byte[] crl = new X509v2CRLBuilder(new X500Name("C=KR,O=CA,CN=CA"), new Date())
			.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
		byte[] genp = genpBytes();

		// getContent picks the handler by Content-Type: pkix-cert gives X509CertImpl, pkix-crl
		// gives X509CRLImpl, pkixcmp gives PKIMessage, and an unknown type the raw InputStream.
		X509CertImpl cert = (X509CertImpl) serve("/cert", 200, "application/pkix-cert", ca.getSignCertificate(),
			ca.getSignCertificate().length).openConnection().getContent();
		assertArrayEquals(ca.getSignCertificate(), cert.getEncoded());
		assertArrayEquals(crl, ((X509CRLImpl) serve("/crl", 200, "application/pkix-crl", crl, crl.length)
			.openConnection().getContent()).getEncoded());
		assertEquals(22, ((PKIMessage) serve("/cmp", 200, "application/pkixcmp", genp, genp.length)
			.openConnection().getContent()).getContentType());

		assertTrue(serve("/other", 200, "application/x-unknown", genp, genp.length).openConnection().getContent()
			instanceof InputStream);
		try {
			// Ten bytes more are announced than sent, so reading the certificate must fail with
			// IOException.
			serve("/short", 200, "application/pkix-cert", ca.getSignCertificate(), ca.getSignCertificate().length + 10)
				.openConnection().getContent();
			fail("read a body shorter than its Content-Length");
		} catch (IOException expected) {
		}
	}

	/**
	 * Fetches a real genp from the CA, used as a body to serve.
	 */
	private static byte[] genpBytes() throws Exception {
		HttpCmpTransport t = new HttpCmpTransport(new URL("http://127.0.0.1:" + ca.getHttpPort() + "/"));
		t.request(genm());
		return t.getPKIMessage().getEncoded();
	}
}
