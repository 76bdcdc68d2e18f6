/*
 * Entry points for the export service. startCustomExport merges the properties and initialises
 * ServerConfig, exportFromPhantomjs runs one request on a pooled PhantomJS server, and
 * stopCustomExport closes the pool. An export borrows a server and records its process start time
 * in ServerConfig.timerMap, so PhantomTracker can kill runs that take too long. It then posts the
 * request and either returns the server to the pool or discards it, depending on the failure.
 * taskCount tracks exports in progress across threads.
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
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public class CustomExportUtil {

    private static final Logger LOGGER = Logger.getLogger(CustomExportUtil.class.getName());
    private static volatile int taskCount = 0;

    /**
     * Block method to export the file(pdf/jpeg etc.) from phantomjs server.  
     * @param ce This is CustomExport object which help you to prepare the input parameters for the export file.
     * @return Object
     * @throws Exception
     */
    public static Object exportFromPhantomjs(CustomExport ce) throws Exception {

        // ServerConfig.isInitialize must be set before any export. The input is then validated
        // before a server is borrowed, so bad input never takes a pool slot.
        if (!ServerConfig.isInitialize) {
            throw new Exception("CustomExport is not initialized. Please initialized first using the ServerConfig.initCustomProperty(Properties p)");
        }
        validateCustomExportInput(ce);
        ServerPool pool = ServerPool.getInstance();
        Server server = null;
        int pid = -1;
        try {
            taskCount++;
            server = pool.borrowObject();
            // A pid of -1 means the process is not tracked, so no start time is recorded for it.
            pid = ServerConfig.pidMap.get(server.getPort());

            Object response = null;
            if (pid == -1) {
                response = server.exportFromPhantomServer(ce.getInputParameter(), ce.calcReadTimeout());
            } else {
                /*
                 * Track the pid exportFromPhantomServer start time 
                 */
                ServerConfig.timerMap.put(pid, System.currentTimeMillis());
                // Timing covers only this call. The entry is removed right after it and again in
                // finally, so a failed call leaves no stale start time for the tracker.
                response = server.exportFromPhantomServer(ce.getInputParameter(), ce.calcReadTimeout());
                //Track the pid exportFromPhantomServer end time
            	ServerConfig.timerMap.remove(pid);
                
            }
            LOGGER.log(Level.INFO, "{0}: Custom Export completed successfully", server);
            return response;
           

        } catch (InvalidDataException ex) {
            // Bad input and a server-side timeout leave the server usable: it is not invalidated,
            // and finally returns it to the pool.
            LOGGER.log(Level.SEVERE, "InvalidDataException in exportFromPhantomjs :: {0}", ex);
            throw ex;
        } catch (TimeoutException ex) {
            LOGGER.log(Level.SEVERE, "TimeoutException in exportFromPhantomjs :: {0}", ex);
            throw ex;
        } catch (Exception ex) {

            // Any other failure discards the server, and clearing the reference stops finally from
            // also returning it. ServerNeedKillingException and MemoryExceedException pass through
            // unchanged; anything else is wrapped in a ServerNeedKillingException.
            LOGGER.log(Level.SEVERE, "Exception in exportFromPhantomjs :: {0}", ex);
            if (server != null) {
                pool.invalidateObject(server);
                server = null;
            }
            if (ex instanceof ServerNeedKillingException || ex instanceof MemoryExceedException) {
                throw ex;
            } else {
                throw new ServerNeedKillingException("Exception in phantom export :: Stack Trace " + ex);
            }

        } finally {
            taskCount--;
            if (server != null) {
                try {
                    pool.returnObject(server);
                } catch (Exception ex) {
                    throw ex;
                }
            }
            if (pid != -1) {
                ServerConfig.timerMap.remove(pid);
            }
        }
    }

    /**
     * Method to retrieve the current number of tasks are running in sever for export operation
     * @return int
     */
    public static int getTaskCount() {
        return taskCount;
    }

    private static void validateCustomExportInput(CustomExport ce) throws JSONException,
            IllegalArgumentException {
        // A filename is required unless the output is base64 or outType is HTML in any letter
        // case. For example, outType pdf with neither a filename nor base64 throws here, while
        // outType html with neither passes.
        if (ce.getParameter(CustomExport.FILENAME) == null && !ce.isBase64Output()) {
            String outType = (String) ce.getParameter(CustomExport.OUTTYPE);
            if (outType == null || !outType.equalsIgnoreCase("HTML"))
                throw new IllegalArgumentException("Please provide the parameter:"
                        + CustomExport.FILENAME + " in the CustomExport object");
        }
    }

    /**
     * Stop all phantomjs process running in the sever in kill instant way.
     * @throws Exception
     */
    public static void stopCustomExport() throws Exception {
        ServerPool.getInstance().close();
    }

    /**
     * Start the phantomjs process running in the sever. Properties are loaded from
     * customExportPropertyLocation and overridden by the given userProperties.
     * @param userProperties
     * @param customExportPropertyLocation
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static void startCustomExport(Properties userProperties,
            String customExportPropertyLocation) throws FileNotFoundException, IOException {

        // Properties from the file are loaded first; any key in userProperties then replaces the
        // file's value.
        File file = new File(customExportPropertyLocation);
        Properties properties = new Properties();
        FileInputStream fileInput = null;
        try {
            fileInput = new FileInputStream(file);
            properties.load(fileInput);
        } 
        finally {
        	if(fileInput != null)
        		fileInput.close();
        }
        
        if (userProperties != null) {
            Set<Object> keys = userProperties.keySet();
            // Each key is cast to String, so userProperties must hold string keys.
            for (Object key : keys) {
                properties.setProperty((String) key, userProperties.getProperty((String) key));
            }
        }

        // Runs only after the merge, so ServerConfig receives the combined settings.
        ServerConfig.initCustomExport(properties);

    }

}
