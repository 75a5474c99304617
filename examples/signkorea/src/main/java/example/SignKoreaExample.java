/*
 * Starts a local CA with one registration (reference number, auth code, subject, ID number, two
 * certificates allowed), then drives PKICMP_SignKorea over HTTP. It fetches the CA certificates,
 * enrols a signing and an encryption certificate, and updates both, printing the subject, issuer
 * and both serials after each step. The CA is stopped in finally even when a step throws.
 */
package example;

import com.lordara.pkix.cmp.client.PKICMP_SignKorea;
import com.lordara.pkix.cmp.client.util.URI;
import com.lordara.x509.X509CertImpl;

import standin.ca.StandInCA;

/**
 * Starts the stand-in CA, then with PKICMP_SignKorea over HTTP fetches the CA certificates,
 * enrols a signing and an encryption certificate and updates both.
 */
public class SignKoreaExample {

	public static void main(String[] args) throws Exception {
		StandInCA ca = new StandInCA();
		// certs=2 lets this reference number request two certificates, one for signing and one for
		// encryption.
		ca.register("ref=REF0001 auth=AUTH0001 cn=HongGildong idn=8001011234567 certs=2");
		ca.start(0, 0, 0);
		try {
			PKICMP_SignKorea client = new PKICMP_SignKorea(new URI("http://127.0.0.1:" + ca.getHttpPort() + "/"));
			int keys = client.requestGetCACert("signKoreaCA", "REF0001", "AUTH0001");
			// A return value of 2 is reported as the user generating the encryption key.
			System.out.println("CA certificates fetched; key_size " + client.getFreeText().get("key_size")
				+ (keys == 2 ? ", the user makes the encryption key" : ""));

			// The last argument, 2, asks for the signing and the encryption certificate in one
			// request.
			client.requestIR("user", "1234", "8001011234567", "signKoreaCA", "REF0001", "AUTH0001", 2);
			print("Enrolled", client);

			client.requestPreKUR("user", "1234");
			client.requestKUR("user", "1234", "8001011234567", 2);
			print("Updated", client);
		} finally {
			ca.stop();
		}
	}

	private static void print(String what, PKICMP_SignKorea client) throws Exception {
		X509CertImpl sign = new X509CertImpl(client.getUserCert("user"));
		X509CertImpl enc = new X509CertImpl(client.getUserEncCert("user"));
		System.out.println(what + ":");
		System.out.println("  subject    " + sign.getSubjectDN());
		System.out.println("  issuer     " + sign.getIssuerDN());
		System.out.println("  signing    serial " + sign.getSerialNumber());
		System.out.println("  encryption serial " + enc.getSerialNumber());
	}
}
