package com.lordara.pkix.cmp.client.util;

import java.net.URISyntaxException;

/**
 * The address of a CA: http://host[:port]/path or cmp://host[:port].
 */
public class URI {

	private java.net.URI uri;

	public URI(String uri) throws URISyntaxException {
		// Only the URI syntax is checked. The scheme is not limited to http or cmp, and a port
		// need not be given.
		this.uri = new java.net.URI(uri);
	}

	public String getScheme() {
		return uri.getScheme();
	}

	public String getHost() {
		return uri.getHost();
	}

	/**
	 * Returns the port, or -1 when none is given.
	 */
	public int getPort() {
		return uri.getPort();
	}

	public String toExternalForm() {
		return uri.toString();
	}
}
