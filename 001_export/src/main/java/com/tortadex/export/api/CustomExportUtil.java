/*
 * Runs exports against a pool of rendering servers. startCustomExport merges a properties file
 * with caller overrides and hands the result to ServerConfig, and that must happen before
 * exportFromPhantomjs. Each export validates the request, borrows a server, sends the JSON with
 * CustomExport's computed read timeout, then returns the server to the pool or invalidates it on
 * failure. stopCustomExport closes the pool.
 */
package com.tortadex.export.api;

import com.tortadex.export.server.InvalidDataException;
import com.tortadex.export.server.MemoryExceedException;
import com.tortadex.export.server.Server;
import com.tortadex.export.server.ServerConfig;
import com.tortadex.export.server.ServerNeedKillingException;
import com.tortadex.export.server.ServerPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public class CustomExportUtil {
    private static final Logger LOGGER = Logger.getLogger(CustomExportUtil.class.getName());
    /**
     * Raised when an export enters the borrow step and lowered in its finally block; read through
     * getTaskCount.
     */
    private static volatile int taskCount = 0;
    
    public static Object exportFromPhantomjs(CustomExport ce)throws Exception{
	Server server = null;
   	Object result =  null;
	int pid = -1;
	  
	if(ServerConfig.isInitialize==false) {
	    throw new Exception("CustomExport is not initialized. Please initialized first using the ServerConfig.initCustomProperty(Properties p)");
	}
         
	// Validation runs before borrowing, so a bad request never takes a server or changes
	// taskCount.
	validateCustomExportInput(ce);
	
	ServerPool pool = ServerPool.getInstance();
	try{
            taskCount++;
            server = pool.borrowObject();   
	    // The port is looked up to find a process id. For any pid other than -1, the start time is
	    // recorded in timerMap while the export runs.
	    pid = ServerConfig.pidMap.get(server.getPort()).intValue(); 

	  if(pid == -1){
	      result = server.exportFromPhantomServer(ce.getInputParameter(),ce.calcReadTimeout());
          }else {
              // The entry is removed right after the call and again in finally, so it is also
              // cleared when the call throws.
              ServerConfig.timerMap.put(pid, System.currentTimeMillis());
              result = server.exportFromPhantomServer(ce.getInputParameter(), ce.calcReadTimeout());
              ServerConfig.timerMap.remove(pid);
          }
	  LOGGER.log(Level.INFO, "{0}: Custom Export completed successfully",server);
      } catch (InvalidDataException ex){
    	LOGGER.log(Level.SEVERE, "InvalidDataException in exportFromPhantomjs :: {0}", ex);
    	throw ex;
      } catch (Exception ex){
    	  LOGGER.log(Level.SEVERE, "Exception in exportFromPhantomjs :: {0}", ex);
    	  if(server != null){
	        	pool.invalidateObject(server);
	        	server = null;
    	  }
    	  if (ex instanceof ServerNeedKillingException 
                  || ex instanceof MemoryExceedException) {
                  throw ex;
              } else {
                  throw new ServerNeedKillingException("Exception in phantom export :: Stack Trace " + ex);
              }
      } finally {
          taskCount--;
          if(server != null){
              try {
                  pool.returnObject(server);
              } catch (Exception e){
                  throw e;
              }
          }
          if (pid != -1) {
              ServerConfig.timerMap.remove(pid);
          }
      }
      return result;       
    }

    public static int getTaskCount(){
	return taskCount;
    }

    /**
     * A filename is required unless outType is HTML, compared without regard to case. For example,
     * outType "pdf" with no filename throws, while "html" with no filename passes.
     */
    private static void validateCustomExportInput(CustomExport ce)throws JSONException,IllegalArgumentException{
         Object filename = ce.getParameter(CustomExport.FILENAME);
         if(filename == null){
             String outType = (String)ce.getParameter(CustomExport.OUTTYPE);
             if(outType == null || !outType.equalsIgnoreCase("HTML")){
                 throw new IllegalArgumentException("Please provide the parameter:"+CustomExport.FILENAME+" in the CustomExport object");
             }
         }
    }
  
   /**
     * To stop all servers.
     * 
     * @throws Exception 
     */
    public static void stopCustomExport()throws Exception{
         ServerPool.getInstance().close();
    }
    
     /**
      * The file's properties load first; each key in userProperties then overwrites the same key,
      * so a caller value for a key also in the file wins.
      */
     public static void startCustomExport(Properties userProperties,String customExportPropertyLocation) throws FileNotFoundException, IOException {
         File file = new File(customExportPropertyLocation);
         Properties properties = new Properties();
         FileInputStream fileInput = null;
        try {
            fileInput = new FileInputStream(file);
            properties.load(fileInput);
        } finally {
             // The stream is closed even when load throws, and the exception still propagates.
             if (fileInput != null) {
                 fileInput.close();
             }
         }

         if(userProperties != null){
           Set<Object> allKeys =  userProperties.keySet();
           for (Object o : allKeys) {   
                String key = (String)o;
                properties.setProperty(key,userProperties.getProperty(key));
           }
         }
         
         ServerConfig.initCustomExport(properties);
    }
}
