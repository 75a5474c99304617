package com.lordara.pkix.ocsp.util;

import com.lordara.cryptox.spec.PBEKeySpec;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfo;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PrivateKey;

/**
 * Key file helpers.
 */
public final class PKIUtil {

	private PKIUtil() {
	}

	/**
	 * Reads a private key from a PKCS#8 EncryptedPrivateKeyInfo file.
	 * @param keyAlg the key algorithm; the file names it, so it may be null.
	 */
	public static PrivateKey loadPrivateKey(String path, char[] password, String keyAlg) throws Exception {
		// The file's whole content must be the DER of an EncryptedPrivateKeyInfo, which names its
		// own encryption.
		return new EncryptedPrivateKeyInfo(Files.readAllBytes(Paths.get(path))).decrypt(new PBEKeySpec(password));
	}
}
