package com.lordara.pkix.cmp.client.transport;

import com.lordara.pkix.cmp.PKIMessage;
import com.lordara.pkix.cmp.client.CMPContext;
import com.lordara.pkix.cmp.client.CMPException;

import java.io.IOException;

/**
 * The transport in the CMP Client library is represented by this abstract class.
 * Subclasses of this class implement the protocol specific transport behavior.
 * 
 */
public abstract class CMPTransport {
    /**
     * Replaced by updateCtx, so values a subclass derives from it at construction can go stale.
     */
    protected CMPContext ctx;

    /**
     * Leaves ctx null, so a subclass built this way has no context until updateCtx is called.
     */
    protected CMPTransport() {
    }

    /**
     * Constructor that takes a CMP Context that provides necessary
     * information to the instance.
     * 
     * @param ctx		CMP Context
     */
    public CMPTransport(CMPContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Updates the context so that the transport reflects
     * changed informations.
     * @param ctx		CMP context
     */
    public void updateCtx(CMPContext ctx) {
        // Only the reference is swapped and nothing is synchronized.
        this.ctx = ctx;
    }

    /**
     * Process a PKIMessage by transporting the PKIMessage to a targeted server.
     * @param tmsg		the PKIMessage to transport
     * @return			a PKIMessage acquired from the server
     * @throws CMPException		if fail on transport for any reason
     */
    abstract public PKIMessage process(PKIMessage tmsg)
        throws CMPException;

    /**
     * Do the necessary cleanup work. This should be invoked by the client at the end of transport.
     * @throws IOException		the transport failed for some reason
     */
    abstract public void close()
        throws IOException;
}
