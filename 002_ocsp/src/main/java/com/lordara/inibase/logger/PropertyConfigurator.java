package com.lordara.inibase.logger;

import java.util.Properties;

/**
 * Configures logging from the log4j 1.2 keys (log4j.*) of a properties set.
 */
public class PropertyConfigurator {

	private PropertyConfigurator() {
	}

	public static void configure(Properties props) {
		// log4j 1.2 reads only its log4j.* keys from props.
		org.apache.log4j.PropertyConfigurator.configure(props);
	}
}
