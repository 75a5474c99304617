package com.lordara.inibase.logger;

/**
 * A named logger of the library, kept by log4j 1.2 (reload4j).
 */
public class Logger {

	private org.apache.log4j.Logger log;

	private Logger(org.apache.log4j.Logger log) {
		this.log = log;
	}

	public static Logger getLogger(Class cls) {
		// Each call makes a new wrapper, but log4j returns the same underlying logger for the same
		// class.
		return new Logger(org.apache.log4j.Logger.getLogger(cls));
	}

	public void debug(Object message) {
		log.debug(message);
	}

	public void warn(Object message) {
		log.warn(message);
	}

	public void error(Object message) {
		log.error(message);
	}
}
