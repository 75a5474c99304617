/*
 * Checks that both OCSPManager.request overloads end with an OCSPException carrying the licence
 * message and no error code. The first test uses a properties file without a licence path. The
 * second uses a missing properties file and loads a licence path from a Properties object instead.
 * The licence verifier in stubs refuses every file. The certificates come from
 * OCSPHandlerTest.certificates(), which builds them once and caches them.
 */
package com.lordara.pkix.ocsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.lordara.core.x509.OCSPHandlerTest;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * OCSPManager's requests end in the licence check, which the stand-in verifier always refuses.
 */
public class OCSPManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void assertRefused(OCSPManager manager, X509Certificate user, X509Certificate ca, String message)
			throws Exception {
		// The first pass calls request(user), the second request(user, ca), so both overloads are
		// held to the same message.
		for (int i = 0; i < 2; i++) {
			try {
				if (i == 0)
					manager.request(user);
				else
					manager.request(user, ca);
				fail("a request passed the licence check");
			} catch (OCSPException e) {
				assertEquals(message, e.getMessage());
				assertNull(e.getErrorCode());
			}
		}
	}

	@Test
	public void requestWithoutLicenceFile() throws Exception {
		File props = tmp.newFile("ocsp.properties");
		Files.write(props.toPath(), "ONLY_ONE_OCSP_SERVER=YES\nOCSP_REQ_CANUM=1\n".getBytes());
		OCSPManager manager = new OCSPManager(props.getPath());
		assertEquals(props.getPath(), manager.getPropertiesFile());
		X509Certificate[] certs = OCSPHandlerTest.certificates();
		assertRefused(manager, certs[1], certs[0], "라이센스 파일이 존재하지 않습니다. 해당 경로의 파일 존재 여부를 확인해주세요.");
	}

	@Test
	public void requestWithLicenceFile() throws Exception {
		// The properties path names a file that is never created; after loadProperties,
		// getPropertiesFile returns null.
		OCSPManager manager = new OCSPManager(new File(tmp.getRoot(), "missing.properties").getPath());
		Properties props = new Properties();
		// An empty licence file, so the check fails on verification rather than on a missing file.
		props.setProperty("LicenseKeyPath", tmp.newFile("license.lic").getPath());
		manager.loadProperties(props);
		assertNull(manager.getPropertiesFile());
		manager.setMDAlgorithmID("SHA256");
		X509Certificate[] certs = OCSPHandlerTest.certificates();
		assertRefused(manager, certs[1], certs[0], "라이센스 파일 검증에 실패했습니다.");
	}
}
