/*
 * Holds the export server settings as static fields, loaded once by initCustomExport and partly
 * changed later by resetProps. Values come from the caller's Properties first and fall back to a
 * built-in default map through getProperty. Initialization also writes helper shell and batch
 * scripts to the working directory, builds the port and pid tables that ServerFactory reads and
 * writes, and on non-Windows systems starts PhantomTracker. isInitialize turns true only after all
 * of this has run.
 */
package com.tortadex.export.server;

import com.tortadex.export.api.OSFinder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 *
 * The ServerConfig.java class contains the various attributes relating to the server that houses the PhantomJS application.
 * This class can be called within other classes to define the various server based parameters of the PhantomJS application.
 */
public class ServerConfig {

    private static final Logger LOGGER = Logger.getLogger(ServerConfig.class.getName());

    /**
     * Volatile and assigned last in initCustomExport, so a thread that reads true also sees the
     * fields assigned before it.
     */
    public static volatile boolean isInitialize = false;

    /**
     * Property keys looked up in the caller's Properties; SCRIPTLOCATION and COMMANDLOCATION have
     * no default and are required by initCustomExport, while every other key in this group falls
     * back to setDefaultProperties.
     */
    public static final String HOST = "HOST";
    public static final String CONNECTTIMEOUT = "CONNECTTIMEOUT";
    public static final String READTIMEOUTBUFFER = "READTIMEOUTBUFFER";
    public static final String MINPORTRANGE = "MINPORTRANGE";
    public static final String BUFFER_SIZE = "BUFFER_SIZE";
    public static final String POOLMAXWAIT = "POOLMAXWAIT";
    public static final String POOLSIZE = "POOLSIZE";
    public static final String SCRIPTLOCATION = "SCRIPTLOCATION";
    public static final String COMMANDLOCATION = "COMMANDLOCATION";
    public static final String DPI = "DPI";
    public static final String KILLCOUNT = "KILLCOUNT";
    public static final String KILLSERVER = "KILLSERVER";
    public static final String MAXPORTCOUNT = "MAXPORTCOUNT";
    public static final String DEDICATEDPHANTOMSERVER = "DEDICATEDPHANTOMSERVER";

    /**
     * These four keys have no default and are read only by resetProps, so until then their fields
     * keep the initializers below, such as maxExportTime at 60000 ms.
     */
    public static final String MAXEXPORTTIME = "MAXEXPORTTIME";
    public static final String TRACKSERVER = "TRACKSERVER";
    public static final String STACKSIZE = "STACKSIZE";
    public static final String ULIMIT = "ULIMIT";


    /**
     * 256*1024 = 262144, used as the starting value of stackSize.
     */
    private static final Integer TWO_FIVE_SIX_MB = 256*1024;
    private static final long ONE_MIN = 60*1000 ; // Time in milliseconds

    /**
     * Assigned from properties in initCustomExport; connecttimeout, readTimeoutBuffer, killCount,
     * killServer and poolsize can also change later through resetProps.
     */
    public static int poolsize;
    public static String host;
    public static int buffer_size;
    public static long poolmaxwait;
    public static int minportrange;
    public static int connecttimeout;
    public static int readTimeoutBuffer;
    public static double dpi;
    public static int killCount;
    public static boolean killServer;

    /**
     * Package-private because ServerFactory reads maxPortCount and ServerPool reads
     * dedicatedPhantomServer; maxPortCount is how many ports, counted up from minportrange, get
     * table entries.
     */
    static int maxPortCount=5;
    static boolean dedicatedPhantomServer=false;
    public static boolean trackServer=true;

    public static boolean ulimit = false;
    public static Integer stackSize = TWO_FIVE_SIX_MB;
    public static long maxExportTime=ONE_MIN;

    /**
     * Stay null until initCustomExport succeeds; libPath and modulePath are plain concatenations
     * onto scriptLocation, so /opt/export/ gives /opt/export/lib/ and /opt/export/modules/.
     */
    public static String libPath = null;
    public static String modulePath = null;
    public static String commandlocation = null;
    public static String scriptLocation = null;

    public static final String SCRIPTNAME = "ExportLib.js";
    public static final String CONTENT_TYPE_HTML = "text/html";
    public static final String CONTENT_TYPE_TEXT = "text/plain";
    public static final String CONTENT_TYPE_FILE = "application/octet-stream";
    public static final String JS_SIDE_HANDLEABLE_ERROR_TOKEN = "$&!%HANDLEABLE_ERROR&^%$";
    public static final String RESULT_IS_FILE = "$&!%RESULT_IS_FILE&^%$";
    public static final String PHANTOMJSCONFIG = "config.json";
    
    /**
     * Built in initCustomExport with one entry per port; ServerFactory flips entries between FREE
     * and BUSY as servers are made and destroyed.
     */
    public enum PORTSTATE {FREE, BUSY};
    public static Map<Integer,PORTSTATE> portMap=null;
    private static Properties userProvidedProperties = null;
    private static Map<String,String> defaultPropMap = null;

    /**
     * pidMap is keyed by the same ports as portMap, each starting at -1; timerMap starts empty.
     */
    public static HashMap<Integer,Integer> pidMap=null;
    public static ConcurrentHashMap<Integer,Long> timerMap=null;

    public static final String KILLPID_FILE = "KillPID.sh";
    public static final String FETCHPID_FILE = "FetchPID.sh";
    public static final String SERVER_START_FILE = "StartExportServer.sh";

    /**
     * The displayProperties method logs the fields present in ServerConfig.java
     */
    public static void displayProperties(){
        // getDeclaredFields includes private and static fields; Field.get ignores its argument for
        // static fields, so passing the Class object reads each value, and a field that fails is
        // logged and skipped while the rest still appear.
        Field [] fields = ServerConfig.class.getDeclaredFields();
        StringBuilder fieldInformation = new StringBuilder();
        LOGGER.log(Level.INFO, "Fields present in ServerConfig object in CustomExport Module");
        for(int i =0, n = fields.length; i<n; i++){
            try {
                fieldInformation = fieldInformation.append(fields[i].getName()).append(" => ").append(fields[i].get(ServerConfig.class)).append("\n");
            } catch (IllegalArgumentException e) {
                LOGGER.log(Level.INFO,"",e);
            } catch (IllegalAccessException e) {
                LOGGER.log(Level.INFO,"",e);
            }
        }
        // All fields go out as one log record, one name => value pair per line.
        LOGGER.log(Level.INFO, fieldInformation.toString());
    }

    /**
     * The user value wins over the default, and the result is null when the key is in neither.
     * Both maps must already be set by initCustomExport; for example, with no POOLSIZE in the user
     * properties the result is "5".
     */
    public static String getProperty(String key){
        String propVal = userProvidedProperties.getProperty(key);
        return propVal != null ? propVal : defaultPropMap.get(key);
    }
    
    /**
     * Builds a fresh map on each call, replacing any earlier one.
     */
    public static void setDefaultProperties(){
        defaultPropMap = new HashMap<String,String>();
        defaultPropMap.put(POOLSIZE , "5");
        defaultPropMap.put(HOST, "http://localhost");
        defaultPropMap.put(BUFFER_SIZE , "4096");
        defaultPropMap.put(POOLMAXWAIT , "5000");
        defaultPropMap.put(MINPORTRANGE , "9989");
        defaultPropMap.put(CONNECTTIMEOUT , "500");
        defaultPropMap.put(READTIMEOUTBUFFER , "500");
        defaultPropMap.put(DPI , "90");
        defaultPropMap.put(KILLCOUNT , "500");
        defaultPropMap.put(KILLSERVER , "true");
        defaultPropMap.put(MAXPORTCOUNT , "5");
        defaultPropMap.put(DEDICATEDPHANTOMSERVER , "false");
    }

    /**
     * Applies a new size only when it is below maxPortCount: with maxPortCount 5, POOLSIZE 3 sets
     * maxActive and maxIdle to 3, runs the pool's evict pass and records 3, while POOLSIZE 5 or
     * more leaves pool and field unchanged. Synchronized on the class so two resets do not
     * interleave.
     */
    private static synchronized void resetPoolSize(Properties properties) throws Exception {
        int poolSize = Integer.parseInt(properties.getProperty(POOLSIZE));
        if(poolSize<maxPortCount) {
            ServerPool pool = ServerPool.getInstance();
            pool.setMaxActive(poolSize);
            pool.setMaxIdle(poolSize);
            pool.evict();
            poolsize=poolSize;
        }
    }

    /**
     * Applies only the keys it recognizes and ignores the rest, including HOST, DPI and the port
     * settings. A value that fails to parse throws, and keys already visited in this iteration
     * stay applied. STACKSIZE and ULIMIT are also passed on to ServerAPI.
     */
    public static void resetProps(Properties properties) throws Exception {
        Set set = properties.keySet();
        Iterator<String> itr = set.iterator();
        while(itr.hasNext()){
            String key = itr.next();
            switch(key){
                case CONNECTTIMEOUT:
                    connecttimeout = Integer.parseInt(properties.getProperty(CONNECTTIMEOUT));
                    break;
                case READTIMEOUTBUFFER:
                    readTimeoutBuffer = Integer.parseInt(properties.getProperty(READTIMEOUTBUFFER));
                    break;
                case POOLSIZE:
                    resetPoolSize(properties);
                    break;
                case KILLCOUNT:
                    killCount=Integer.parseInt(properties.getProperty(KILLCOUNT));
                    break;
                case KILLSERVER:
                    killServer=Boolean.parseBoolean(properties.getProperty(KILLSERVER));
                    break;
                case MAXEXPORTTIME:
                    maxExportTime=Long.parseLong(properties.getProperty(MAXEXPORTTIME));
                    break;
                case TRACKSERVER:
                    trackServer=Boolean.parseBoolean(properties.getProperty(TRACKSERVER));
                    break;
                case STACKSIZE:
                    stackSize=Integer.parseInt(properties.getProperty(STACKSIZE));
                    ServerAPI.setStackSize(stackSize);
                    break;
                case ULIMIT:
                    ulimit=Boolean.parseBoolean(properties.getProperty(ULIMIT));
                    ServerAPI.setULimit(ulimit);
                    break;
            }
        }
    }

    /**
     * Overwrites files of these names in the current working directory on every call; the two kill
     * scripts take a port as their first argument and are written on every OS.
     */
    private static void generateScriptFiles() throws FileNotFoundException {
        File killFileSH = new File("killExportServer.sh");
        PrintWriter pw = new PrintWriter(killFileSH);
        pw.write("kill -9 $(netstat -tlnp | grep \":$1 \" | awk -F' ' '{print $7}' | grep -oE '[0-9]+')");
        pw.close();

        File killFileBAT = new File("killExportServer.bat");
        PrintWriter pwBat = new PrintWriter(killFileBAT);
        pwBat.write("for /F \"tokens=5 delims= \" %%P in ('netstat -a -n -o ^| findstr /C:\":%1 \" ') do set serverPid=%%P\ntaskkill /PID %serverPid% /T /F");
        pwBat.close();

        // Off Windows only: FetchPID prints the pid listening on port $1, KillPID kills pid $1,
        // and the start script sets the stack limit to $1 before exec'ing $2 with $3 and the port,
        // lib path and module path options.
        if(OSFinder.getOS()!= OSFinder.OS.WINDOWS) {
            PrintWriter pwFetch = new PrintWriter(new File(FETCHPID_FILE));
            pwFetch.write("pid=$(lsof -n -i4TCP:$1 | grep LISTEN | awk '{print $2}')\necho \"$pid\"");
            pwFetch.close();
            PrintWriter pwKill = new PrintWriter(new File(KILLPID_FILE));
            pwKill.write("kill -9 $1");
            pwKill.close();
            PrintWriter pwStart = new PrintWriter(new File(SERVER_START_FILE));
            pwStart.write("ulimit -s $1\nexec $2 $3 -port $4 -libpath $5 -modulepath $6");
            pwStart.close();
        }
    }

    /**
     * Scripts are generated and the properties stored before the required keys are checked, so
     * both happen even when the method then throws.
     */
    public static void initCustomExport(Properties properties) throws FileNotFoundException {
        generateScriptFiles();
        userProvidedProperties = properties;
        String commandloc = userProvidedProperties.getProperty(COMMANDLOCATION);
        String scriptlocation = userProvidedProperties.getProperty(SCRIPTLOCATION);

        if(commandloc != null && scriptlocation != null){
            commandlocation = commandloc;
            scriptLocation = scriptlocation;

            // The default map must exist before the getProperty calls below.
            setDefaultProperties();
            poolsize = Integer.parseInt(getProperty(POOLSIZE));
            host = getProperty(HOST);
            buffer_size = Integer.parseInt(getProperty(BUFFER_SIZE));
            // Parsed as an int and then widened to the long field.
            poolmaxwait = Integer.parseInt(getProperty(POOLMAXWAIT));
            minportrange = Integer.parseInt(getProperty(MINPORTRANGE));
            connecttimeout = Integer.parseInt(getProperty(CONNECTTIMEOUT));
            readTimeoutBuffer = Integer.parseInt(getProperty(READTIMEOUTBUFFER));
            dpi = Double.parseDouble(getProperty(DPI));
            killCount = Integer.parseInt(getProperty(KILLCOUNT));
            killServer = Boolean.parseBoolean(getProperty(KILLSERVER));
            maxPortCount = Integer.parseInt(getProperty(MAXPORTCOUNT));
            dedicatedPhantomServer = Boolean.parseBoolean(getProperty(DEDICATEDPHANTOMSERVER));

            libPath = scriptLocation + "lib/";
            switch(OSFinder.getOS()){
                case WINDOWS: modulePath = "file:///" + scriptLocation + "modules/"; break;
                default: modulePath = scriptLocation + "modules/";
            }
            pidMap = new LinkedHashMap<>();
            timerMap = new ConcurrentHashMap<>();
            //Portmap
            portMap=new LinkedHashMap<>();
            // One FREE entry and a -1 pid per slot, counted up from minportrange; with the
            // defaults 9989 and 5 this gives ports 9989 to 9993, kept in insertion order.
            for(int i=0,n=maxPortCount; i<n; i++) {
                int port=i+minportrange;
                portMap.put(port, PORTSTATE.FREE);
                pidMap.put(port,-1);
            }
            // PhantomTracker is started only off Windows, after the port and pid maps are built.
            if(OSFinder.getOS()!= OSFinder.OS.WINDOWS)
                PhantomTracker.startChecking();
            
            isInitialize = true;
            LOGGER.log(Level.INFO,"Server config initialized\n");
        }else{
            // If both keys are missing, COMMANDLOCATION is the one named.
            String nullParam = (commandloc == null) ? COMMANDLOCATION : SCRIPTLOCATION;
            throw new RuntimeException("Export Configuration Property does not contain required parameters: " + nullParam);
        }
    }
}
