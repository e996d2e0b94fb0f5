/*
 * Tells a commons-pool2 pool how to create, wrap and destroy WSRPCClients for one endpoint, giving
 * each client its own number.
 */
package ralraTo;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/** Numbered WSRPCClients connected to one endpoint, for a pool of WSRPC. */
public class WSRPCClientFactory extends BasePooledObjectFactory<WSRPCClient> {
    private final URI endpointURI;
    /**
     * Each created client takes the next number, starting at 1.
     */
    private final AtomicLong clientNo = new AtomicLong(0);

    public WSRPCClientFactory(URI endpointURI) {
        this.endpointURI = endpointURI;
    }

    @Override
    public WSRPCClient create() throws Exception {
        WSRPCClient client = new WSRPCClient(endpointURI, clientNo.incrementAndGet());
        // A client that fails to start has its ping task stopped before the exception is thrown. A
        // failed create hands the pool no object, so the pool will never destroy this client.
        if (!client.start()) {
            client.shutdownPingTask();
            throw new IOException("无法连接" + endpointURI);
        }
        return client;
    }

    @Override
    public PooledObject<WSRPCClient> wrap(WSRPCClient client) {
        return new DefaultPooledObject<>(client);
    }

    /** Stops the client's ping task and closes its session. */
    @Override
    public void destroyObject(PooledObject<WSRPCClient> p) {
        p.getObject().close();
    }
}
