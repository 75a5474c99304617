package com.lordara.core;

import com.lordara.inibase.logger.Logger;
import com.lordara.provider.crypto.LordaraProvider;

/**
 * The core facade: the versions of the crypto, PKI and core modules, and the logger of the core
 * classes. Loading it installs the Lordara provider, which the certificate loaders and the OCSP
 * request signature use.
 */
public final class INISAFECore {

	private static Logger coreLogger;

	static {
		// Runs on class load, so calling any method here, even getVersion, installs the provider.
		LordaraProvider.addAsProvider();
	}

	private INISAFECore() {
	}

	public static String getCryptoVersion() {
		return "4.0.4";
	}

	public static String getPKIVersion() {
		return "1.1.4";
	}

	public static String getVersion() {
		return "2.1.3";
	}

	/**
	 * Makes the core classes log their work to logger.
	 */
	public static void setCoreLogger(Logger logger) {
		// One logger for all core classes; null turns their logging off.
		coreLogger = logger;
	}

	/**
	 * Logs a message of the core classes, when a core logger is set.
	 */
	public static void debug(String message) {
		// With no logger set, messages are dropped.
		if (coreLogger != null)
			coreLogger.debug(message);
	}
}
