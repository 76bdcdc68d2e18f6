/*
 * Pool factory that starts Server objects on ports from ServerConfig.portMap, marking a port BUSY
 * when a server is made and FREE when it is destroyed. Validation checks the kill settings first
 * and then sends a status request, so a server that fails either is reported invalid to the pool.
 */
package com.tortadex.export.server;

import com.tortadex.export.api.CustomExport;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.pool.PoolableObjectFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerFactory implements PoolableObjectFactory {

	private static final Logger LOGGER = Logger.getLogger(ServerFactory.class.getName());
	/**
	 * Counts made servers and scales the second Server argument; with killCount 500 the first
	 * three servers get 5000, 5500 and 6000.
	 */
	private static volatile int counter = 0;

	@Override
	public void activateObject(Object obj) throws Exception {
	}

	@Override
	public void destroyObject(Object obj) throws Exception {
		Server server = (Server) obj;
		int port=server.getPort();
		server.killServer();
		releasePort(port);
	}

	private static void releasePort(int port){
		ServerConfig.portMap.put(port, ServerConfig.PORTSTATE.FREE);
	}

	@Override
	public Object makeObject() throws IOException, InterruptedException {
            int port;
            Server server;
            // Choosing and marking the port under one lock keeps two concurrent makeObject calls
            // on this factory from taking the same port.
            synchronized(this){
                port = getAvailablePort();
                ServerConfig.portMap.put(port, ServerConfig.PORTSTATE.BUSY);
                server = new Server(port,5000+ counter++ *ServerConfig.killCount);
            }
            return server;
	}

	@Override
	public void passivateObject(Object obj) throws Exception {
	}

	@Override
	public boolean validateObject(Object obj) {
		Server server = (Server) obj;
		
                // A server whose counter is reached is rejected without a status call, and counter
                // is lowered by one.
                if(ServerConfig.killServer && server.isCounterReached()){
                    counter--;
                    return false;
                }
        	
		boolean isValid=false;
		try{
			JSONObject statusCheckJsonObject = new JSONObject();
			statusCheckJsonObject.put(CustomExport.STATUS, "isok");
			int readTimeout = 5000;// Fixed read timeout for the status check
			String result = (String) server.exportFromPhantomServer(statusCheckJsonObject,readTimeout);
			// Any reply containing OK passes; exceptions, including a null result, leave isValid
			// false.
			if(result.indexOf("OK")>-1){
				isValid=true;
				LOGGER.log(Level.FINE,"Server passed validation: {0}",server);
			}else{
				LOGGER.log(Level.INFO,"Server failed validation: {0}", server);
			}
		}catch(JSONException e){
			LOGGER.log(Level.SEVERE, "JSONException in validateObject :: {0}", e);
		}catch(Exception e){
			LOGGER.log(Level.WARNING, "Exception in validateObject :: {0}", e);
		}
		return isValid;
	}
	
	public int getAvailablePort() {
            // Returns the lowest FREE port from minportrange upward and throws once all
            // maxPortCount ports are BUSY.
            for(int i= 0, n = ServerConfig.maxPortCount ;i<n;i++) {
                int port=i+ServerConfig.minportrange;
                if(ServerConfig.portMap.get(port)==ServerConfig.PORTSTATE.FREE)
                    return port;
            }
            throw new RuntimeException("Not enough port available");
	}
}
