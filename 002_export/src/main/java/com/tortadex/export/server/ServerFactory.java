/*
 * Creates, checks and destroys Server instances for the commons-pool2 ServerPool, giving each one
 * a port from ServerConfig.portMap. makeObject marks the chosen port BUSY. destroyObject kills the
 * server, frees the port and resets its memory reading to 0. The pool runs validateObject on
 * borrow because testOnBorrow is enabled. It rejects a server whose kill count is reached, whose
 * memoryMap reading exceeds maxMemoryPercent, or that does not answer a status request with OK,
 * and the pool then destroys it.
 */
package com.tortadex.export.server;

import com.tortadex.export.api.CustomExport;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerFactory implements PooledObjectFactory {

    private static final Logger LOGGER = Logger.getLogger(ServerFactory.class.getName());
    /**
     * Raised in makeObject and lowered when validation retires a server on kill count. It scales
     * the second argument given to each new Server.
     */
    private static volatile int counter = 0;

    @Override
    public void activateObject(PooledObject pooledObject) throws Exception {
    }

    @Override
    public void destroyObject(PooledObject pooledObject) throws Exception {

        Server server = (Server) pooledObject.getObject();
        int port = server.getPort();

        //Kill the server in port
        server.killServer();

        //Release the port
        releasePort(port);
    }

    private static void releasePort(int port) {

        ServerConfig.memoryMap.put(port, 0.0);
        ServerConfig.portMap.put(port, ServerConfig.PORTSTATE.FREE);
    }

    @Override
    public PooledObject<Server> makeObject() throws IOException, InterruptedException {

        Server server;
        // Synchronized so two concurrent creations cannot pick the same FREE port before it is
        // marked BUSY. With killCount 500, the first server gets 5000, the next 5500, then 6000.
        synchronized (this) {
            int port = getAvailablePort();
            ServerConfig.portMap.put(port, ServerConfig.PORTSTATE.BUSY);
            server = new Server(port, 5000 + (counter++ * ServerConfig.killCount));
        }
        return new DefaultPooledObject<>(server);
    }

    @Override
    public void passivateObject(PooledObject pooledObject) throws Exception {
    }

    @Override
    public boolean validateObject(PooledObject pooledObject) {

        Server server = (Server) pooledObject.getObject();
        // Returning false makes the pool destroy this server. The decrement lets the next server
        // created get the same second argument again.
        if (ServerConfig.killServer && server.isCounterReached()) {
            counter--;
            return false;
        }

        //Check for valid memory
        int port = server.getPort();
        if (ServerConfig.memoryMap.get(port) > ServerConfig.maxMemoryPercent) {
            LOGGER.log(Level.INFO, "Phantom Memory usage in port :: {0} is high", port);
            return false;
        }

        boolean isValid = false;
        try {
            JSONObject statusCheckJsonObject = new JSONObject();
            statusCheckJsonObject.put(CustomExport.STATUS, "isok");

            //Check for valid export
            int readTimeout = 5000;
            // Uses a fixed 5000 ms read timeout. Any exception, including a timeout, leaves
            // isValid false.
            String result = (String) server.exportFromPhantomServer(statusCheckJsonObject, readTimeout);
            if (result.indexOf("OK") > -1) {
                isValid = true;
                LOGGER.log(Level.FINE, "Server passed validation: {0}", server);
            } else {
                LOGGER.log(Level.INFO, "Server failed validation: {0}", server);
            }

        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSONException in validateObject :: {0}", e);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception in validateObject :: {0}", e);
        }
        return isValid;
    }

    public int getAvailablePort() {

        // Ports are tried in insertion order. A FREE port is probed by binding to it, which fails
        // if another process took it after it was recorded.
        for (Integer port : ServerConfig.portMap.keySet()) {
            if (ServerConfig.portMap.get(port) == ServerConfig.PORTSTATE.FREE) {
                try {

                    ServerSocket socket = new ServerSocket(port);
                    socket.close();
                    return port;
                } catch (Exception ex) {

                    //Since the port is busy, we need to do clean up of the old port and create new socket for it
                    ServerConfig.portMap.remove(port);
                    ServerConfig.pidMap.remove(port);
                    ServerConfig.memoryMap.remove(port);

                    // Returns the first new OS-chosen port, registered as FREE with pid -1;
                    // makeObject then marks it BUSY. Runs only while fewer than maxPortCount ports
                    // remain registered.
                    while (ServerConfig.portMap.size() < ServerConfig.maxPortCount) {
                        try {

                            ServerSocket socket = new ServerSocket(0);
                            int newPort = socket.getLocalPort();

                            ServerConfig.portMap.put(newPort, ServerConfig.PORTSTATE.FREE);
                            ServerConfig.pidMap.put(newPort, -1);
                            ServerConfig.memoryMap.put(newPort, 0d);

                            socket.close();
                            return newPort;
                        } catch (Exception e) {

                            //Creating new port failed, try again
                        }
                    }
                }
            }
        }
        // Reached when no FREE port can be bound or replaced, for example when every port is BUSY.
        throw new RuntimeException("Not enough port available");
    }
}
