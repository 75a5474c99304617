package com.lordara.net;

import com.lordara.pkix.cmp.PKIMessage;

import java.io.IOException;

/**
 * Sends a PKIMessage to a CA and receives the answer.
 */
public interface CMPTransport extends Cloneable {

	/**
	 * Sends the message.
	 * @return 0 when the answer is in getPKIMessage(), 1 on a failure that getStatusCode() and
	 *         getMessage() describe.
	 */
	public int request(PKIMessage msg) throws IOException;

	/**
	 * getStatusCode and getMessage describe the failure only after request returned 1.
	 */
	public int getStatusCode();

	public String getMessage();

	/**
	 * Holds the answer only after request returned 0.
	 */
	public PKIMessage getPKIMessage();

	public void close();

	/**
	 * Returns a transport with the same configuration.
	 */
	public Object clone();
}
