/*
 * A single Server pool built eagerly from ServerConfig the first time this class is used.
 * initCustomExport must have run by then, or the pool is built with poolsize 0 and a zero wait.
 */
package com.tortadex.export.server;

import java.time.Duration;

import org.apache.commons.pool2.impl.GenericObjectPool;

public class ServerPool extends GenericObjectPool<Server> {

    private ServerPool(ServerFactory factory) {
        super(factory);
        int maxActive = ServerConfig.poolsize;
        this.setMaxTotal(maxActive);
        // In dedicated mode the pool is asked to keep at least one idle server.
        if (ServerConfig.dedicatedPhantomServer) {
            this.setMinIdle(1);
        }
        this.setMaxIdle(maxActive);
        this.setTestOnBorrow(true);
        this.setMaxWait(Duration.ofMillis(ServerConfig.poolmaxwait));
    }
    private static final ServerPool INSTANCE = new ServerPool(new ServerFactory());

    public static ServerPool getInstance() {
        return INSTANCE;
    }
}
