/*
 * Runs shell scripts named in ServerConfig to find the process id on a port and to kill a process
 * by id. It also changes the launch settings that the Server constructor reads only when it starts
 * a process. getPID fills ServerConfig.pidMap, and killPID serves the tracker and killAllProcess.
 * Both setters kill every tracked process before storing the new ulimit or stack size.
 */
package com.tortadex.export.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerAPI {

    private static final Logger LOGGER = Logger.getLogger(ServerAPI.class.getName());

    /**
     * To get PID of phantomJS process running on the given port
     */
    public static int getPID(int port) {
        int phantomPID = -1;
        Process pidProcess;

        try {
            pidProcess = Runtime.getRuntime().exec("sh " + ServerConfig.FETCHPID_FILE + " " + port);
            pidProcess.waitFor();

            BufferedReader reader = new BufferedReader(new InputStreamReader(pidProcess.getInputStream()));

            String str;
            String resultStr = "";

            // All output lines are joined with no separator before parsing, so "4312" gives 4312.
            // Output that is not a number throws NumberFormatException, which the catch below does
            // not handle.
            while ((str = reader.readLine()) != null) {
                resultStr += str;
            }

            if (!resultStr.isEmpty()) {
                phantomPID = Integer.parseInt(resultStr);
            }
        } catch (IOException | InterruptedException ex) {
            LOGGER.log(Level.WARNING, "Exception during getPID :: {0}", ex);
        }

        LOGGER.log(Level.INFO, "PID of port - {0} >>>>> {1}", new Object[]{port, phantomPID});
        return phantomPID;
    }

    /**
     * Kill process with respective ID
     */
    static void killPID(Integer pid) {

        Process process;

        try {
            // Failures are only logged, so callers cannot tell whether the kill succeeded.
            process = Runtime.getRuntime().exec("sh " + ServerConfig.KILLPID_FILE + " " + pid);
            process.waitFor();
            LOGGER.log(Level.INFO, "Killed the process with PID :: {0}", pid);
        } catch (IOException | InterruptedException ex) {
            LOGGER.log(Level.WARNING, "Exception during killPID :: {0}", ex);
        }

    }

    /**
     * set ulimit based on the request, after killing all tracked processes
     */
    public static void setULimit(Boolean state) {
        killAllProcess();
        ServerConfig.ulimit = state;
        LOGGER.log(Level.INFO, "ulimit is set :: {0}", ServerConfig.ulimit);
    }
    
    public static void setStackSize(Integer stackSize){
        killAllProcess();
        ServerConfig.stackSize=stackSize;
        LOGGER.log(Level.INFO, "stacksize is set to {0}",ServerConfig.stackSize);
    }

    /**
     * Kills every pid other than -1, then sets every port to -1 so the tracker skips them. The
     * ports stay in the map.
     */
    private static void killAllProcess() {
        HashMap<Integer, Integer> pidMap = ServerConfig.pidMap;

        Set<Integer> keySet = pidMap.keySet();
        Iterator<Integer> itr = keySet.iterator();

        while (itr.hasNext()) {
            Integer port = itr.next();
            Integer pid = pidMap.get(port);

            if (pid != -1) {
                killPID(pid);
            }
        }
        pidMap.replaceAll((k, v) -> -1);
    }
}
