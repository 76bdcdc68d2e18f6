/*
 * Runs a background loop that once a minute walks ServerConfig.pidMap and checks each tracked
 * PhantomJS process. If a process's export start time in ServerConfig.timerMap is older than
 * ServerConfig.maxExportTime, the process is killed. Otherwise its memory figure is stored in
 * ServerConfig.memoryMap, and its memory and CPU figures are logged. The loop does nothing while
 * ServerConfig.trackServer is false, and it never ends.
 */
package com.tortadex.export.server;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PhantomTracker implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(PhantomTracker.class.getName());

    private static final long ONE_MIN = 60 * 1000;

    /**
     * Each call starts another tracker thread.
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
                // An interrupt only ends this sleep early; the loop carries on.
                Thread.sleep(ONE_MIN);
            } catch (InterruptedException e) {
                // Skip
            }

            if (!ServerConfig.trackServer) {
                continue;
            }

            try {

                HashMap<Integer, Integer> pidMap = ServerConfig.pidMap;
                Set<Integer> keySet = pidMap.keySet();
                Iterator<Integer> itr = keySet.iterator();
                while (itr.hasNext()) {
                    Integer port = itr.next();
                    Integer pid = pidMap.get(port);

                    // Ports mapped to pid -1 are skipped, matching the untracked case in
                    // CustomExportUtil.
                    if (pid != -1) {

                        Long startTime = ServerConfig.timerMap.get(pid);
                        if (startTime != null) {
                            // For example, with maxExportTime 60000, an export started 61000 ms
                            // ago is killed here. Its timer entry is removed, and stats for that
                            // port are skipped this round.
                            Long exportTime = System.currentTimeMillis() - startTime;
                            if (exportTime > ServerConfig.maxExportTime) {
                                ServerAPI.killPID(pid);
                                ServerConfig.timerMap.remove(pid);
                                LOGGER.log(Level.INFO, "Kill process pid :: {0} as it take more time", pid);
                                continue;
                            }
                        }

                        double memPercent = ServerAPI.getPhantomStats(pid, "memory");
                        ServerConfig.memoryMap.put(port, memPercent);

                        // Above 10 the usage is logged with a warning marker; the value is stored
                        // in memoryMap either way.
                        if (memPercent > 10) {
                            LOGGER.log(Level.INFO, "*** WARNING *** phantom memory usage :: {0} in port {1}", new Object[]{memPercent, port});
                        } else {
                            LOGGER.log(Level.INFO, "phantom memory usage :: {0} in port {1}", new Object[]{memPercent, port});
                        }

                        double cpuPercent = ServerAPI.getPhantomStats(pid, "cpu");
                        LOGGER.log(Level.INFO, "phantom cpu usage :: {0} in port {1}", new Object[]{cpuPercent, port});

                    }
                }

            } catch (Exception ex) {
                // A failure in one pass is logged, and the next pass still runs after the sleep.
                LOGGER.log(Level.INFO, "Exception occured in Phantom Tracker :: {0}", ex);
            }

        }
    }

}
