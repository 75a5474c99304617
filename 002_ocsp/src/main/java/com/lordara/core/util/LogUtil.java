package com.lordara.core.util;

import com.lordara.inibase.logger.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Logging helpers.
 */
public final class LogUtil {

	private LogUtil() {
	}

	/**
	 * Logs the stack trace of t as an error.
	 */
	public static void writeStackTrace(Logger logger, Throwable t) {
		StringWriter trace = new StringWriter();
		// The whole trace, with any causes, is logged as one error message.
		t.printStackTrace(new PrintWriter(trace));
		logger.error(trace.toString());
	}
}
