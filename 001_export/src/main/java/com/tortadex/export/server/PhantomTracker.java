/*
 * Runs a background thread that checks, once a minute, how long each tracked process has been
 * exporting, and kills any that have gone past ServerConfig.maxExportTime. ServerConfig.pidMap
 * maps ports to process ids, and ServerConfig.timerMap maps process ids to start times in
 * milliseconds. A pid of -1 marks a port with no process to watch. No checks run while
 * ServerConfig.trackServer is false.
 */
package com.tortadex.export.server;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * This Tracker checks PhantomJS processes every minute and kills a process
 * whose export has been running longer than the configured maximum export time
 */
public class PhantomTracker implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(PhantomTracker.class.getName());

    private static final long ONE_MIN = 60000;

    /**
     * Each call starts another endless checking thread, so this should be called only once.
     */
    public static void startChecking() {

        Thread th = new Thread(new PhantomTracker());
        th.setName("PhantomProcessTracker");
        th.start();
    }

    @Override
    public void run() {
        LOGGER.log(Level.INFO, "PhantomProcessTracker thread started....");

        while (true) {

            try {
                // The sleep comes first, so the first check runs a minute after start. An
                // interrupt only cuts the wait short.
                Thread.sleep(ONE_MIN);
            } catch (InterruptedException ex) {
                // ignore
            }

            if (!ServerConfig.trackServer) {
                continue;
            }

            HashMap<Integer, Integer> pidMap = ServerConfig.pidMap;

            Set<Integer> keySet = pidMap.keySet();
            Iterator<Integer> itr = keySet.iterator();

            while (itr.hasNext()) {
                Object key = itr.next();
                Integer pid = pidMap.get(key);

                if (pid != -1) {
                    Long startTime = ServerConfig.timerMap.get(pid);

                    if (startTime != null) {

                        // Example: a start time of 1000 ms read at 61000 ms gives 60000 ms. The
                        // process is killed only if maxExportTime is below that.
                        Long exportTime = System.currentTimeMillis() - startTime;

                        if (exportTime > ServerConfig.maxExportTime) {
                            ServerAPI.killPID(pid);
                            // Dropping the start time keeps the same pid from being killed again a
                            // minute later. Its pidMap entry is left in place.
                            ServerConfig.timerMap.remove(pid);
                            LOGGER.log(Level.INFO, "Kill process pid :: {0} as it take more time", pid);
                        }
                    }
                }
            }
        }
    }
}
