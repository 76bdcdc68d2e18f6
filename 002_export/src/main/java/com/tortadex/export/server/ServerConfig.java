/*
 * Holds the export server's process-wide settings and shared state as static fields.
 * initCustomExport loads them once from caller-supplied Properties, falling back to a built-in
 * default map. It also writes the helper scripts into the working directory and records
 * maxPortCount port numbers, seeding portMap, pidMap and memoryMap with one entry per port.
 * ServerFactory and ServerAPI then read and update those maps. resetProps applies some keys again
 * at runtime, pushing pool changes into ServerPool and killing tracked processes when stack size
 * or ulimit changes.
 */
package com.tortadex.export.server;

import com.tortadex.export.api.OSFinder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerConfig {

    private static final Logger LOGGER = Logger.getLogger(ServerConfig.class.getName());
    /**
     * Set true only as the last step of initCustomExport, after every map and field is filled in.
     * It is volatile so other threads see that write.
     */
    public static volatile boolean isInitialize = false;
    /**
     * Keys looked up in the user Properties. Only eleven of them have defaults in
     * setDefaultProperties. SCRIPTLOCATION, COMMANDLOCATION, MAXEXPORTTIME, MAXMEMORYPERCENT,
     * TRACKSERVER, STACKSIZE and ULIMIT do not, so getProperty returns null for them when the user
     * omits them.
     */
    public static final String HOST = "HOST",
            CONNECTTIMEOUT = "CONNECTTIMEOUT",
            READTIMEOUTBUFFER = "READTIMEOUTBUFFER",
            BUFFER_SIZE = "BUFFER_SIZE",
            POOLMAXWAIT = "POOLMAXWAIT",
            POOLSIZE = "POOLSIZE",
            SCRIPTLOCATION = "SCRIPTLOCATION",
            COMMANDLOCATION = "COMMANDLOCATION",
            DPI = "DPI",
            KILLCOUNT = "KILLCOUNT",
            KILLSERVER = "KILLSERVER",
            MAXPORTCOUNT = "MAXPORTCOUNT",
            DEDICATEDPHANTOMSERVER = "DEDICATEDPHANTOMSERVER",
            MAXEXPORTTIME = "MAXEXPORTTIME",
            MAXMEMORYPERCENT = "MAXMEMORYPERCENT",
            TRACKSERVER = "TRACKSERVER",
            STACKSIZE = "STACKSIZE",
            ULIMIT = "ULIMIT";
    /**
     * 262144 is 256 × 1024, used as the starting stackSize.
     */
    private static final Integer TWO_FIVE_SIX_MB = 262144;
    /**
     * 60,000 ms, the starting maxExportTime.
     */
    private static final long ONE_MIN = 1000 * 60;
    public static int poolsize;
    public static String host;
    public static int buffer_size;
    public static long poolmaxwait;
    public static int connecttimeout;
    public static int readTimeoutBuffer;
    public static double dpi;
    public static int killCount;
    public static boolean killServer;
    /**
     * Starts at 5 and is replaced in initCustomExport. It also caps POOLSIZE in
     * resetPoolProperties, which accepts only values strictly below it.
     */
    static int maxPortCount = 5;
    static boolean dedicatedPhantomServer = false;
    public static boolean trackServer = true;
    public static boolean ulimit = false;
    public static Integer stackSize = TWO_FIVE_SIX_MB;
    public static long maxExportTime = ONE_MIN;
    /**
     * Compared in ServerFactory.validateObject against each port's memoryMap reading.
     */
    public static double maxMemoryPercent = 5;
    public static String commandlocation = null;
    public static String scriptLocation = null;

    public static final String SCRIPTNAME = "ExportLib.js",
            CONTENT_TYPE_HTML = "text/html",
            CONTENT_TYPE_TEXT = "text/plain",
            CONTENT_TYPE_FILE = "application/octet-stream",
            JS_SIDE_HANDLEABLE_ERROR_TOKEN = "$&!%HANDLEABLE_ERROR&^%$",
            RESULT_IS_FILE = "$&!%RESULT_IS_FILE&^%$";
    public static final String PHANTOMJSCONFIG = "config.json",
            KILLPID_FILE = "Phantom_KillPID.sh",
            FETCHPID_FILE = "Phantom_FetchPID.sh",
            FETCH_MEMORY_FILE = "Phantom_FetchMem.sh",
            FETCH_CPU_FILE = "Phantom_FetchCPU.sh",
            SERVER_START_FILE = "StartExportServer.sh",
            KILLSERVER_FILE = "killExportServer.sh",
            KILLSERVER_BAT_FILE = "killExportServer.bat";

    /**
     * getAvailablePort hands out only FREE ports. ServerFactory.makeObject marks a port BUSY and
     * destroyObject marks it FREE again.
     */
    public static enum PORTSTATE {
        FREE, BUSY
    };
    public static String libPath = null;
    public static String modulePath = null;
    /**
     * portMap, pidMap and memoryMap share the same port keys and stay null until initCustomExport.
     * In pidMap, -1 means no known process; in memoryMap, 0 is the value after release.
     */
    public static Map<Integer, PORTSTATE> portMap = null;
    private static Properties userProvidedProperties = null;
    private static Map<String, String> defaultPropMap = null;
    public static HashMap<Integer, Integer> pidMap = null;
    public static ConcurrentHashMap<Integer, Long> timerMap = null;
    public static ConcurrentHashMap<Integer, Double> memoryMap = null;

    /**
     * Uses reflection to log every declared field of this class with its current value, including
     * private ones such as the property maps. For static fields the argument passed to Field.get
     * is ignored.
     */
    public static void displayProperties() {

        Field[] fields = ServerConfig.class.getDeclaredFields();
        StringBuilder fieldInformation = new StringBuilder();
        LOGGER.log(Level.INFO, "Fields present in ServerConfig object in CustomExport Module");
        for (int i = 0, n = fields.length; i < n; i++) {
            try {
                fieldInformation = fieldInformation.append(fields[i].getName()).append(" => ").append(fields[i].get(ServerConfig.class)).append("\n");
            } catch (IllegalArgumentException e) {
                LOGGER.log(Level.INFO, "", e);
            } catch (IllegalAccessException e) {
                LOGGER.log(Level.INFO, "", e);
            }
        }
        LOGGER.log(Level.INFO, fieldInformation.toString());
    }

    /**
     * A user value wins whenever present, even if it is empty. Otherwise the default map is used,
     * and a key found in neither returns null. Both maps start null, so this must not run before
     * initCustomExport has stored the user properties and built the defaults.
     */
    public static String getProperty(String key) {

        String propVal;
        if ((propVal = userProvidedProperties.getProperty(key)) != null) {
            return propVal;
        }
        return defaultPropMap.get(key);
    }

    /**
     * Replaces the whole default map on each call.
     */
    public static void setDefaultProperties() {

        defaultPropMap = new HashMap<>();
        defaultPropMap.put(POOLSIZE, "5");
        defaultPropMap.put(HOST, "http://localhost");
        defaultPropMap.put(BUFFER_SIZE, "4096");
        defaultPropMap.put(POOLMAXWAIT, "60000");
        defaultPropMap.put(CONNECTTIMEOUT, "500");
        defaultPropMap.put(READTIMEOUTBUFFER, "500");
        defaultPropMap.put(DPI, "90");
        defaultPropMap.put(KILLCOUNT, "500");
        defaultPropMap.put(KILLSERVER, "true");
        defaultPropMap.put(MAXPORTCOUNT, "5");
        defaultPropMap.put(DEDICATEDPHANTOMSERVER, "false");
    }

    /**
     * Each pooled server takes one port from portMap, so a new POOLSIZE is applied only when it is
     * strictly below maxPortCount. With maxPortCount 5, a value of 4 sets maxTotal and maxIdle to
     * 4 and runs an eviction pass, while 5 or more changes nothing. A new POOLMAXWAIT updates both
     * the static field and the pool's borrow wait.
     */
    private static void resetPoolProperties(Properties properties, String property) throws Exception {

        ServerPool pool = ServerPool.getInstance();
        String value = properties.getProperty(property);
        switch (property) {

            case POOLSIZE: {
                int poolSize = Integer.parseInt(value);
                if (poolSize < maxPortCount) {
                    poolsize = poolSize;
                    pool.setMaxTotal(poolsize);
                    pool.setMaxIdle(poolsize);
                    pool.evict();
                }
                break;
            }

            case POOLMAXWAIT: {
                poolmaxwait = Long.parseLong(value);
                pool.setMaxWait(Duration.ofMillis(poolmaxwait));
                break;
            }

        }

    }

    /**
     * Only recognised keys are applied and others are ignored. Properties has no defined key
     * order, so keys are not applied in the order they were written. Each value is parsed
     * directly: a malformed number throws, leaving keys handled earlier in the loop already
     * applied.
     */
    public static void resetProps(Properties properties) throws Exception {

        Set set = properties.keySet();
        Iterator<String> itr = set.iterator();
        while (itr.hasNext()) {
            String key = itr.next();
            switch (key) {

                case CONNECTTIMEOUT:
                    connecttimeout = Integer.parseInt(properties.getProperty(CONNECTTIMEOUT));
                    break;
                case READTIMEOUTBUFFER:
                    readTimeoutBuffer = Integer.parseInt(properties.getProperty(READTIMEOUTBUFFER));
                    break;
                case KILLCOUNT:
                    killCount = Integer.parseInt(properties.getProperty(KILLCOUNT));
                    break;
                case KILLSERVER:
                    killServer = Boolean.parseBoolean(properties.getProperty(KILLSERVER));
                    break;
                case MAXEXPORTTIME:
                    maxExportTime = Long.parseLong(properties.getProperty(MAXEXPORTTIME));
                    break;
                case MAXMEMORYPERCENT:
                    maxMemoryPercent = Double.parseDouble(properties.getProperty(MAXMEMORYPERCENT));
                    break;
                case TRACKSERVER:
                    trackServer = Boolean.parseBoolean(properties.getProperty(TRACKSERVER));
                    break;
                case POOLSIZE:
                case POOLMAXWAIT:
                    resetPoolProperties(properties, key);
                    break;

                // Stack size and ulimit changes go through ServerAPI, which first kills every
                // tracked process and resets pidMap and timerMap before storing the value.
                case STACKSIZE: {
                    stackSize = Integer.parseInt(properties.getProperty(STACKSIZE));
                    ServerAPI.setStackSize(stackSize);
                    break;
                }

                case ULIMIT: {
                    ulimit = Boolean.parseBoolean(properties.getProperty(ULIMIT));
                    ServerAPI.setULimit(ulimit);
                    break;
                }

            }

        }
    }

    /**
     * Files are written by bare name, so they land in the current working directory. Windows gets
     * only the kill-server batch file, so the sh helpers used by ServerAPI exist only on other
     * systems.
     */
    private static void generateScriptFiles() throws FileNotFoundException {

        if (OSFinder.getOS() != OSFinder.OS.WINDOWS) {
            generateFile(KILLSERVER_FILE);
            generateFile(FETCHPID_FILE);
            generateFile(FETCH_MEMORY_FILE);
            generateFile(FETCH_CPU_FILE);
            generateFile(KILLPID_FILE);
            generateFile(SERVER_START_FILE);
        } else {
            generateFile(KILLSERVER_BAT_FILE);
        }
    }

    /**
     * Any existing file of that name is overwritten. A name not handled by the switch produces an
     * empty file.
     */
    private static void generateFile(String fileName) throws FileNotFoundException {

        String script = "";
        PrintWriter pw = new PrintWriter(new File(fileName));
        switch (fileName) {

            case SERVER_START_FILE: {
                // Positional arguments: $1 is the stack size for ulimit -s. exec then runs $2 with
                // $3 as its first argument in place of the shell, followed by -port $4, -libpath
                // $5 and -modulepath $6.
                script = "ulimit -s $1\n" + "exec $2 $3 -port $4 -libpath $5 -modulepath $6";
                break;
            }
            case KILLSERVER_FILE: {
                // Finds the listener on port $1 in netstat's seventh column and keeps only its
                // digits. The trailing space in ":$1 " stops port 80 from also matching 8080.
                script = "kill -9 $(netstat -tlnp | grep \":$1 \" | awk -F' ' '{print $7}' | grep -oE '[0-9]+')";
                break;
            }

            case KILLPID_FILE: {
                script = "kill -9 $1";
                break;
            }

            case FETCHPID_FILE: {
                // echo $(...) collapses the result onto one line, which ServerAPI.getPID parses as
                // an integer. No match prints an empty line, which getPID treats as -1.
                script = "echo $(netstat -ltnp | grep \":$1 \" | awk '{print $7}' | grep -oE '[0-9]+')";
                break;
            }

            case FETCH_MEMORY_FILE: {
                // NR>1 drops the ps header line, leaving only the percentage. For a pid that no
                // longer exists the output is empty, which getPhantomStats reads as 0.
                script = "echo $(ps -p $1  -o %mem | awk 'NR>1')";
                break;
            }

            case FETCH_CPU_FILE: {
                script = "echo $(ps -p $1  -o %cpu | awk 'NR>1')";
                break;
            }

            case KILLSERVER_BAT_FILE: {
                // %1 is the port, and the fifth token of each netstat -ano line is the owning PID.
                // /T also ends that process's child processes.
                script = "for /F \"tokens=5 delims= \" %%P in ('netstat -a -n -o ^| findstr /C:\":%1 \" ') do set serverPid=%%P\n"
                        + "taskkill /PID %serverPid% /T /F";
                break;
            }

        }
        pw.write(script);
        pw.close();

    }

    /**
     * Scripts are written before the required locations are checked, so they exist even when this
     * throws. Each call builds fresh maps and records a new set of ports.
     */
    public static void initCustomExport(Properties properties) throws FileNotFoundException {

        generateScriptFiles();
        userProvidedProperties = properties;

        String commandloc = userProvidedProperties.getProperty(COMMANDLOCATION);
        String scriptlocation = userProvidedProperties.getProperty(SCRIPTLOCATION);

        if (commandloc == null || scriptlocation == null) {

            // If both locations are missing, only COMMANDLOCATION is named in the message.
            String nullParam = commandloc == null ? COMMANDLOCATION : SCRIPTLOCATION;
            throw new RuntimeException("Export Configuration Property does not contain required parameters: " + nullParam);
        }

        commandlocation = commandloc;
        scriptLocation = scriptlocation;
        setDefaultProperties();

        // Values are parsed with no fallback. A non-numeric value throws NumberFormatException and
        // leaves isInitialize false.
        poolsize = Integer.parseInt(getProperty(POOLSIZE));
        host = getProperty(HOST);
        buffer_size = Integer.parseInt(getProperty(BUFFER_SIZE));
        poolmaxwait = Integer.parseInt(getProperty(POOLMAXWAIT));
        connecttimeout = Integer.parseInt(getProperty(CONNECTTIMEOUT));
        readTimeoutBuffer = Integer.parseInt(getProperty(READTIMEOUTBUFFER));
        dpi = Double.parseDouble(getProperty(DPI));
        killCount = Integer.parseInt(getProperty(KILLCOUNT));
        killServer = Boolean.parseBoolean(getProperty(KILLSERVER));
        maxPortCount = Integer.parseInt(getProperty(MAXPORTCOUNT));
        dedicatedPhantomServer = Boolean.parseBoolean(getProperty(DEDICATEDPHANTOMSERVER));

        libPath = scriptLocation;
        switch (OSFinder.getOS()) {
            case WINDOWS: {
                modulePath = "file:///" + scriptLocation;
                break;
            }
            default: {
                modulePath = scriptLocation;
                break;
            }
        }
        pidMap = new LinkedHashMap<>();
        timerMap = new ConcurrentHashMap<>();
        memoryMap = new ConcurrentHashMap<>();

        //Initialize port; retry until maxPortCount ports are registered
        portMap = new LinkedHashMap<>();
        // new ServerSocket(0) asks the OS for any free port, and the socket is closed at once. The
        // number is therefore only recorded, not held, which is why getAvailablePort probes it
        // again later. i advances only after a port is recorded, so a failed bind is simply
        // retried.
        for (int i = 0, n = maxPortCount; i < n; ) {
            try {
                ServerSocket socket = new ServerSocket(0);
                portMap.put(socket.getLocalPort(), PORTSTATE.FREE);
                pidMap.put(socket.getLocalPort(), -1);
                memoryMap.put(socket.getLocalPort(), 0d);
                socket.close();
                i++;
            } catch (Exception ex) {
                continue;
            }
        }

        // Started only on non-Windows systems, matching generateScriptFiles, which writes the sh
        // helpers only there.
        if (OSFinder.getOS() != OSFinder.OS.WINDOWS) {
            PhantomTracker.startChecking();
        }

        isInitialize = true;
        LOGGER.log(Level.INFO, "Server config initialized\n");
    }
}
