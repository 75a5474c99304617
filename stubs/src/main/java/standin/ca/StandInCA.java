/*
 * Stand-in for the SignKorea and YesSign CAs, which cannot be reached from here: a small CMP
 * server on 127.0.0.1, over HTTP and over the RFC 2510 TCP transport, that answers each request
 * from its content with certificates it issues itself. It is written with Bouncy Castle alone
 * and uses no class of the client, so that it checks the client's encoding independently.
 */
package standin.ca;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The stand-in CA: its keys and certificates, its registrations and the certificates it issued,
 * and its HTTP and TCP listeners. Start it in-process with start(), or with main().
 */
public class StandInCA {

	static final X500Name SIGN_DN = new X500Name("C=KR,O=StandIn CA,OU=CMP Test,CN=StandIn Root CA");
	static final X500Name KM_DN = new X500Name("C=KR,O=StandIn KM,OU=CMP Test,CN=StandIn KM");

	/**
	 * Bouncy Castle, passed explicitly: it is never registered, so that the client in the same
	 * JVM gets nothing from it unasked.
	 */
	final Provider bc = new BouncyCastleProvider();

	final KeyPair signKeys;
	final KeyPair kmKeys;
	final X509CertificateHolder signCert;
	final X509CertificateHolder kmCert;
	final ContentSigner signer;

	/**
	 * A registration: reference number, auth code, name, identity number, how many certificates
	 * it may hold, the key size advertised and its faults; and the serials issued to it.
	 */
	static class Registration {
		String ref;
		String auth;
		String cn;
		String idn;
		int certs = 1;
		String keySize = "2048";
		List faults = new ArrayList();
		List serials = new ArrayList();
	}

	/**
	 * A certificate this CA issued.
	 */
	static class Issued {
		X509CertificateHolder cert;
		Registration reg;
		boolean enc;
		boolean current = true;
	}

	final Map registrations = new HashMap();
	final Map issued = new HashMap();
	private int nextSerial = 1001;

	private final CmpResponder responder = new CmpResponder(this);
	private HttpServer http;
	private List sockets = new ArrayList();

	/**
	 * Makes the CA signing and KM key pairs and certificates.
	 */
	public StandInCA() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		signKeys = gen.generateKeyPair();
		kmKeys = gen.generateKeyPair();
		signer = new JcaContentSignerBuilder("SHA256withRSA").setProvider(bc).build(signKeys.getPrivate());
		long now = System.currentTimeMillis();
		JcaX509ExtensionUtils util = new JcaX509ExtensionUtils();

		X509v3CertificateBuilder b = new X509v3CertificateBuilder(SIGN_DN, BigInteger.ONE, new Date(now - 3600000L),
			new Date(now + 3650L * 86400000L), SIGN_DN, spki(signKeys));
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		b.addExtension(Extension.keyUsage, false, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
		b.addExtension(Extension.subjectKeyIdentifier, false, util.createSubjectKeyIdentifier(spki(signKeys)));
		signCert = b.build(signer);

		b = new X509v3CertificateBuilder(SIGN_DN, BigInteger.valueOf(2), new Date(now - 3600000L),
			new Date(now + 3650L * 86400000L), KM_DN, spki(kmKeys));
		b.addExtension(Extension.keyUsage, false, new KeyUsage(KeyUsage.keyEncipherment | KeyUsage.dataEncipherment));
		b.addExtension(Extension.subjectKeyIdentifier, false, util.createSubjectKeyIdentifier(spki(kmKeys)));
		b.addExtension(Extension.authorityKeyIdentifier, false, util.createAuthorityKeyIdentifier(signCert));
		kmCert = b.build(signer);
	}

	private static SubjectPublicKeyInfo spki(KeyPair keys) {
		return SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded());
	}

	/**
	 * Adds a registration given as "ref=REF0001 auth=AUTH0001 cn=Name idn=8001011234567 certs=2
	 * [key_size=2048] [fault=nonce,prot,...]".
	 */
	public synchronized void register(String line) {
		Registration r = new Registration();
		String[] fields = line.trim().split("\\s+");
		for (int i = 0; i < fields.length; i++) {
			String[] kv = fields[i].split("=", 2);
			if (kv[0].equals("ref"))
				r.ref = kv[1];
			else if (kv[0].equals("auth"))
				r.auth = kv[1];
			else if (kv[0].equals("cn"))
				r.cn = kv[1];
			else if (kv[0].equals("idn"))
				r.idn = kv[1];
			else if (kv[0].equals("certs"))
				r.certs = Integer.parseInt(kv[1]);
			else if (kv[0].equals("key_size"))
				r.keySize = kv[1];
			else if (kv[0].equals("fault"))
				r.faults.addAll(Arrays.asList(kv[1].split(",")));
			else
				throw new IllegalArgumentException("Unknown field: " + fields[i]);
		}
		registrations.put(r.ref, r);
	}

	/**
	 * Issues a certificate with the user profile: a signing certificate, or an encryption one.
	 */
	synchronized X509CertificateHolder issue(Registration reg, X500Name subject, SubjectPublicKeyInfo key, boolean enc)
			throws Exception {
		long now = System.currentTimeMillis();
		JcaX509ExtensionUtils util = new JcaX509ExtensionUtils();
		X509v3CertificateBuilder b = new X509v3CertificateBuilder(SIGN_DN, BigInteger.valueOf(nextSerial++),
			new Date(now - 300000L), new Date(now + 365L * 86400000L), subject, key);
		b.addExtension(Extension.subjectKeyIdentifier, false, util.createSubjectKeyIdentifier(key));
		b.addExtension(Extension.authorityKeyIdentifier, false, util.createAuthorityKeyIdentifier(signCert));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(enc ? KeyUsage.keyEncipherment | KeyUsage.dataEncipherment
			: KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		Issued i = new Issued();
		i.cert = b.build(signer);
		i.reg = reg;
		i.enc = enc;
		issued.put(i.cert.getSerialNumber(), i);
		reg.serials.add(i.cert.getSerialNumber());
		return i.cert;
	}

	/**
	 * Starts the listeners on 127.0.0.1; port 0 takes an ephemeral port. The HTTP paths /yessign
	 * and /signkorea (the default, also /) choose the flavour; over TCP, the port does.
	 */
	public void start(int httpPort, int tcpPort, int tcpYesSignPort) throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		http.createContext("/", this::serveHttp);
		http.start();
		listen(new ServerSocket(tcpPort, 50, loopback), false);
		listen(new ServerSocket(tcpYesSignPort, 50, loopback), true);
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	/**
	 * Returns the TCP port of the SignKorea or the YesSign flavour.
	 */
	public int getTcpPort(boolean yesSign) {
		return ((ServerSocket) sockets.get(yesSign ? 1 : 0)).getLocalPort();
	}

	public byte[] getSignCertificate() throws IOException {
		return signCert.getEncoded();
	}

	public byte[] getKmCertificate() throws IOException {
		return kmCert.getEncoded();
	}

	public void stop() throws IOException {
		http.stop(0);
		for (int i = 0; i < sockets.size(); i++)
			((ServerSocket) sockets.get(i)).close();
	}

	public static String toPem(byte[] der) {
		return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der)
			+ "\n-----END CERTIFICATE-----\n";
	}

	private void serveHttp(HttpExchange x) throws IOException {
		try {
			byte[] reply = null;
			if (x.getRequestMethod().equals("POST"))
				reply = responder.answer(x.getRequestBody().readAllBytes(), x.getRequestURI().getPath().startsWith("/yessign"), false);
			if (reply == null) {
				x.sendResponseHeaders(400, -1);
				return;
			}
			x.getResponseHeaders().set("Content-Type", "application/pkixcmp");
			x.sendResponseHeaders(200, reply.length);
			x.getResponseBody().write(reply);
		} finally {
			x.close();
		}
	}

	private void listen(final ServerSocket server, final boolean yesSign) {
		sockets.add(server);
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					new Thread(() -> serveTcp(s, yesSign)).start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Serves frames until the client closes: a pkiReq gets a pkiRep in the framing it came in,
	 * anything else an errorMsgRep. A conf in RFC 2510 framing gets no answer (an empty reply).
	 */
	private void serveTcp(Socket s, boolean yesSign) {
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				int len;
				try {
					len = in.readInt();
				} catch (EOFException e) {
					return;
				}
				if (len < 1 || len > 1 << 20)
					return;
				byte[] frame = new byte[len];
				in.readFully(frame);
				boolean draft = frame[0] == 10;
				int offset = draft ? 3 : 1;
				byte[] reply = null;
				if (frame[offset - 1] == 0 && len > offset)
					reply = responder.answer(Arrays.copyOfRange(frame, offset, len), yesSign, !draft);
				else
					log("tcp: message type " + frame[offset - 1] + " refused");
				if (reply == null)
					writeFrame(out, draft, 6, errorValue(draft, "not a pkiReq with a PKIMessage"));
				else if (reply.length > 0)
					writeFrame(out, draft, 5, reply);
			}
		} catch (IOException e) {
			log("tcp: " + e);
		}
	}

	private static byte[] errorValue(boolean draft, String text) {
		byte[] t = text.getBytes(StandardCharsets.UTF_8);
		if (!draft)
			return t;
		byte[] v = new byte[4 + t.length];
		v[0] = 3;
		System.arraycopy(t, 0, v, 4, t.length);
		return v;
	}

	private static void writeFrame(OutputStream out, boolean draft, int type, byte[] value) throws IOException {
		int header = draft ? 3 : 1;
		byte[] frame = new byte[4 + header + value.length];
		int len = header + value.length;
		frame[0] = (byte) (len >>> 24);
		frame[1] = (byte) (len >>> 16);
		frame[2] = (byte) (len >>> 8);
		frame[3] = (byte) len;
		if (draft)
			frame[4] = 10;
		frame[3 + header] = (byte) type;
		System.arraycopy(value, 0, frame, 4 + header, value.length);
		out.write(frame);
		out.flush();
	}

	static void log(String line) {
		System.err.println("STANDIN-CA " + line);
	}

	/**
	 * Runs the CA on its own: --http P --tcp Q --tcp-yessign R --users FILE --out DIR. It writes
	 * ports.properties and the CA certificates (ca-sign and ca-km, PEM and DER) to DIR, prints its
	 * addresses and serves until it is stopped.
	 */
	public static void main(String[] args) throws Exception {
		Map opts = new HashMap();
		for (int i = 0; i + 1 < args.length; i += 2)
			opts.put(args[i], args[i + 1]);
		StandInCA ca = new StandInCA();
		if (opts.containsKey("--users")) {
			List lines = Files.readAllLines(new File((String) opts.get("--users")).toPath());
			for (int i = 0; i < lines.size(); i++) {
				String line = ((String) lines.get(i)).trim();
				if (line.length() > 0 && !line.startsWith("#"))
					ca.register(line);
			}
		}
		ca.start(Integer.parseInt((String) opts.getOrDefault("--http", "0")), Integer.parseInt((String) opts.getOrDefault("--tcp", "0")),
			Integer.parseInt((String) opts.getOrDefault("--tcp-yessign", "0")));
		File out = new File((String) opts.getOrDefault("--out", "."));
		out.mkdirs();
		Files.write(new File(out, "ca-sign.der").toPath(), ca.getSignCertificate());
		Files.write(new File(out, "ca-km.der").toPath(), ca.getKmCertificate());
		Files.writeString(new File(out, "ca-sign.pem").toPath(), toPem(ca.getSignCertificate()));
		Files.writeString(new File(out, "ca-km.pem").toPath(), toPem(ca.getKmCertificate()));
		Files.writeString(new File(out, "ports.properties").toPath(), "http=" + ca.getHttpPort() + "\ntcp=" + ca.getTcpPort(false)
			+ "\ntcp-yessign=" + ca.getTcpPort(true) + "\n");
		System.out.println("STANDIN-CA READY http=127.0.0.1:" + ca.getHttpPort() + " tcp=127.0.0.1:" + ca.getTcpPort(false)
			+ " tcp-yessign=127.0.0.1:" + ca.getTcpPort(true));
		System.out.println("  http://127.0.0.1:" + ca.getHttpPort() + "/signkorea  http://127.0.0.1:" + ca.getHttpPort()
			+ "/yessign  cmp://127.0.0.1:" + ca.getTcpPort(false) + "  cmp://127.0.0.1:" + ca.getTcpPort(true) + " (YesSign)");
	}
}
