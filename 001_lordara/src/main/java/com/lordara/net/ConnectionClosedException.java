package com.lordara.net;

import java.io.IOException;

/**
 * Signals that the peer closed the connection; carries no detail message.
 */
public class ConnectionClosedException extends IOException {

    /**
     *  Constructs a connection closed exception with no detail message.
     *
     */
    public ConnectionClosedException() {
        super();
    }
}
