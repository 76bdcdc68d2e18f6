/*
 * Runs the helper shell scripts generated by ServerConfig to find the process listening on a port,
 * read that process's memory or CPU share, and kill it. Each call spawns `sh <script> <arg>`,
 * waits for it to finish and joins its standard output into one string. The ulimit and stack-size
 * setters first kill every process recorded in ServerConfig.pidMap, reset all entries to -1 and
 * clear timerMap, then store the new value.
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
     * Returns -1 when the script prints nothing or fails with IOException or InterruptedException.
     * Otherwise the output is parsed, so text that is not a single integer throws
     * NumberFormatException to the caller.
     */
    public static int getPID(int port) {

        int pid = -1;
        try {

            Process process = Runtime.getRuntime().exec("sh " + ServerConfig.FETCHPID_FILE + " " + port);
            process.waitFor();

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String str = "";
            String result = "";
            // Lines are joined with no separator. The script echoes one line, so this normally
            // yields a single number.
            while ((str = reader.readLine()) != null) {
                result += str;
            }

            if (!result.isEmpty()) {
                pid = Integer.parseInt(result);
            }

        } catch (IOException | InterruptedException ex) {
            LOGGER.log(Level.WARNING, "Exception during getPID :: {0}", ex);
        }

        LOGGER.log(Level.INFO, "PID of port - {0} >>>>> {1}", new Object[]{port, pid});
        return pid;
    }

    /**
     * Only the exact string "memory" selects the memory script; any other value reads CPU. Returns
     * 0 when the output is empty or the script cannot be run.
     */
    static double getPhantomStats(Integer pid, String stat) {

        double val = 0;
        String file = stat.equals("memory") ? ServerConfig.FETCH_MEMORY_FILE : ServerConfig.FETCH_CPU_FILE;
        try {

            Process process = Runtime.getRuntime().exec("sh " + file + " " + pid);
            process.waitFor();

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String str = "";
            String result = "";
            while ((str = reader.readLine()) != null) {
                result += str;
            }

            if (!result.isEmpty()) {
                val = Double.parseDouble(result);
            }

        } catch (IOException | InterruptedException ex) {
            LOGGER.log(Level.WARNING, "Exception during getPhantomStat :: {0}", ex);
        }

        LOGGER.log(Level.INFO, "{0} of pid :: {1} >>>>> {2}", new Object[]{stat, pid, val});
        return val;
    }

    /**
     * Failures are only logged. The caller cannot tell whether the process actually ended.
     */
    static void killPID(Integer pid) {
        try {
            Process process = Runtime.getRuntime().exec("sh " + ServerConfig.KILLPID_FILE + " " + pid);
            process.waitFor();
            LOGGER.log(Level.INFO, "Killed the process with PID :: {0}", pid);
        } catch (IOException | InterruptedException ex) {
            LOGGER.log(Level.WARNING, "Exception during killPID :: {0}", ex);
        }
    }

    /**
     * Every tracked process is killed before the flag changes, and the new value is written after
     * pidMap and timerMap are reset.
     */
    public static void setULimit(Boolean state) {
        killAllProcess();
        ServerConfig.ulimit = state;
        LOGGER.log(Level.INFO, "ulimit is set :: {0}", ServerConfig.ulimit);
    }

    public static void setStackSize(Integer stackSize) {
        killAllProcess();
        ServerConfig.stackSize = stackSize;
        LOGGER.log(Level.INFO, "stacksize is set to {0}", ServerConfig.stackSize);
    }

    private static void killAllProcess() {
        HashMap<Integer, Integer> pidMap = ServerConfig.pidMap;
        Set<Integer> keySet = pidMap.keySet();
        Iterator<Integer> itr = keySet.iterator();
        while (itr.hasNext()) {
            Integer port = itr.next();
            Integer pid = pidMap.get(port);
            // -1 marks a port with no known process, so such ports are skipped rather than passed
            // to kill.
            if (pid != -1) {
                killPID(pid);
            }
        }

        //Reset all the pids and clear the timers
        ServerConfig.pidMap.replaceAll((k, v) -> -1);
        ServerConfig.timerMap.clear();
    }
}
