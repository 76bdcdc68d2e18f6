/*
 * Helpers for the test classes. start brings the library up with the command and script locations
 * taken from the stubs directory next to the module. The other helpers build html exports, read
 * the pool state held in ServerConfig (a PID for each port and a state for each port), wait for
 * processes to end, serve a slow page on the loopback interface, and run several exports on
 * parallel threads.
 */
package com.tortadex.export;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.tortadex.export.api.CustomExport;
import com.tortadex.export.api.CustomExportUtil;
import com.tortadex.export.server.ServerConfig;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

/** Starts the library as a user does, with the export server stand-in in stubs/, and watches its processes. */
final class Exports {

    static void start(String... keysAndValues) throws IOException {
        // The path is resolved against the working directory, so tests must run from the module
        // directory for ../stubs to exist; the canonical form gives an absolute path.
        File stubs = new File("../stubs").getCanonicalFile();
        Properties overrides = new Properties();
        overrides.setProperty(ServerConfig.COMMANDLOCATION, new File(stubs, "phantomjs").getPath());
        overrides.setProperty(ServerConfig.SCRIPTLOCATION, stubs.getPath() + "/");
        // Arguments come as key then value. They are set after the two locations, so they can
        // override them, and an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            overrides.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        CustomExportUtil.startCustomExport(overrides, "../export.properties");
    }

    static Properties props(String key, String value) {
        Properties properties = new Properties();
        properties.setProperty(key, value);
        return properties;
    }

    static CustomExport htmlExport(String html) throws Exception {
        CustomExport ce = new CustomExport();
        ce.addHTMLSource(html);
        ce.addOutType("html");
        return ce;
    }

    /** PIDs of the pool's running servers. */
    static List<Integer> pids() {
        // Ports whose PID is -1 have no running server and are left out; the list follows the
        // order of the map's values.
        return ServerConfig.pidMap.values().stream().filter(pid -> pid != -1).collect(Collectors.toList());
    }

    static long busyPorts() {
        return ServerConfig.portMap.values().stream().filter(state -> state == ServerConfig.PORTSTATE.BUSY).count();
    }

    static void assertGone(int pid) throws InterruptedException {
        // Polls up to 100 times with 100 ms sleeps, about 10 s in all, and treats a PID with no
        // process at all as gone.
        for (int i = 0; i < 100 && ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false); i++) {
            Thread.sleep(100);
        }
        assertFalse(ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false), "process " + pid + " still running");
    }

    /** A page server on this machine that answers after delayMillis; returns its URL. */
    static String slowPage(int delayMillis) throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] page = "<p>slow page</p>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        // A cached thread pool lets simultaneous requests sleep in parallel; the default executor
        // would run them one after another on the dispatcher thread and stretch the delays.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // The URL is built from the address actually bound, including the port the system picked.
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    /** Starts the exports at once; each future holds its result or its exception. */
    static List<Future<Object>> together(List<CustomExport> exports) {
        // Gives each export its own thread so they all start at once; an empty list would make
        // newFixedThreadPool throw IllegalArgumentException.
        ExecutorService executor = Executors.newFixedThreadPool(exports.size());
        List<Future<Object>> results = new ArrayList<>();
        for (CustomExport ce : exports) {
            results.add(executor.submit(() -> CustomExportUtil.exportFromPhantomjs(ce)));
        }
        // Shutdown lets the submitted exports finish and then frees the threads, and callers read
        // the outcomes through the futures.
        executor.shutdown();
        return results;
    }
}
