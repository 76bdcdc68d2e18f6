package com.tortadex.export.server;

import org.apache.commons.pool.impl.GenericObjectPool;

/**
 *
 *
 * The ServerPool.java class is responsible for handling the various properties of the Server factory and its methods.
 */
public class ServerPool extends GenericObjectPool<Server> {

    // Static member holds only one instance of ServerPool instance
    private static final ServerPool INSTANCE = new ServerPool(new ServerFactory());

    /**
     * Runs once, when this class is first loaded, and reads poolsize, poolmaxwait and
     * dedicatedPhantomServer then. initCustomExport must therefore run before the first
     * getInstance call.
     */
    private ServerPool(final ServerFactory serverFactory) {
        super(serverFactory);
        int maxActive=ServerConfig.poolsize;
        this.setMaxActive(maxActive);
        if(ServerConfig.dedicatedPhantomServer)
            this.setMinIdle(1);
        this.setMaxIdle(maxActive);
        // Every borrow runs validateObject. When the pool is exhausted, a borrow blocks for up to
        // poolmaxwait ms.
        this.setTestOnBorrow(true);
        this.setMaxWait(ServerConfig.poolmaxwait);
        this.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
    }

    public static ServerPool getInstance() {
        return INSTANCE;
    }
}
