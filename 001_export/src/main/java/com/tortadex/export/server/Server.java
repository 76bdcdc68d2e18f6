/*
 * Launches one external export server process on a single port and sends it export requests over
 * HTTP. The constructor first runs the kill script for the port. It then starts the process,
 * either through a shell start file or directly, and waits for a first output line that contains
 * "ready". After that, two StreamGobbler instances collect the process's error and output text,
 * which getLog frames for log entries and exception messages. exportFromPhantomServer posts the
 * JSON and returns a File or a String. It maps each failure to an exception type, and
 * ServerNeedKillingException among them tells the caller to drop this server.
 */
package com.tortadex.export.server;

import com.tortadex.export.api.CustomExport;
import com.tortadex.export.api.OSFinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Server {

    private final int port;

    /**
     * The shutdown hook kills the process only while this is non-null, and killServer sets it to
     * null.
     */
    private Process process;

    private static final Logger LOGGER = Logger.getLogger(Server.class.getName());

    /**
     * Twenty '#' characters (ten "##") that frame each getLog block.
     */
    private static String hashLine = getHashLine();

    private StreamGobbler errorGobbler;

    private StreamGobbler outputGobbler;

    /**
     * The number of counted exports after which isCounterReached returns true. The constructor
     * always overwrites this default.
     */
    private int killInterval = 100;

    /**
     * The kill-script command, chosen by OS once when the class loads. killAlreadyRunningProcess
     * appends the port to it.
     */
    public static String killprocess = getKillProcessName();

    Server(int portAvailable, int killInterval) throws IOException, InterruptedException {
        port = portAvailable;
        this.killInterval = killInterval;

        try {
            // Runs the port kill script and waits for it to finish before the new process is
            // launched.
            killAlreadyRunningProcess(port);

            // Off Windows with ulimit on, the start file gets positional arguments: stack size,
            // command, script path, port, lib path, module path. Otherwise the command is started
            // directly with named flags and a config file.
            if (OSFinder.getOS() != OSFinder.OS.WINDOWS && ServerConfig.ulimit) {
                process = Runtime.getRuntime().exec("sh " + ServerConfig.SERVER_START_FILE + " "
                        + ServerConfig.stackSize + " "
                        + ServerConfig.commandlocation + " "
                        + ServerConfig.scriptLocation + ServerConfig.SCRIPTNAME
                        + " " + port + " "
                        + ServerConfig.libPath + " "
                        + ServerConfig.modulePath);
            } else {
                ArrayList<String> commands = new ArrayList<>();
                commands.add(ServerConfig.commandlocation);
                commands.add("--config=" + ServerConfig.scriptLocation + ServerConfig.PHANTOMJSCONFIG);
                commands.add(ServerConfig.scriptLocation + ServerConfig.SCRIPTNAME);
                commands.add("-port");
                commands.add("" + port);
                commands.add("-libpath");
                commands.add(ServerConfig.libPath);
                commands.add("-modulepath");
                commands.add(ServerConfig.modulePath);

                process = new ProcessBuilder(commands).start();
            }

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String readLine = bufferedReader.readLine();

            // Blocks until the process prints its first line. If that line lacks "ready", or the
            // stream ends first, the process is destroyed and the constructor fails with a
            // RuntimeException.
            if (readLine != null && readLine.contains("ready")) {
                initialSetup();
            } else {
                process.destroy();
                throw new RuntimeException("Error, PhantomJS couldnot start " + this);
            }

            bufferedReader = null;

            // Gobblers start only after the ready check has passed. Their kept messages feed
            // getLog, and each export clears them first.
            errorGobbler = new StreamGobbler(process.getErrorStream(), "ERROR", port);
            outputGobbler = new StreamGobbler(process.getInputStream(), "OUTPUT", port);

            errorGobbler.start();
            outputGobbler.start();

            // On JVM exit, this kills the process unless killServer has already set it to null.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    if (process != null) {
                        LOGGER.log(Level.WARNING, "Shutting down PhantomJS instance, kill process directly running on port {0}", port);
                        killServer();
                    }
                }
            });

        } catch (IOException ex) {
            throw ex;
        }
    }

    /**
     * Incremented only while ServerConfig.killServer is true. It is volatile, so a thread calling
     * isCounterReached sees the latest count.
     */
    private volatile int exportCounter = 0;

    /**
     * With killInterval 100, this turns true when the 100th counted export begins, and it logs
     * both values from then on.
     */
    public boolean isCounterReached() {
        if (exportCounter >= killInterval) {
            LOGGER.log(Level.INFO, "CI = " + exportCounter + " KI = " + killInterval);
        }

        return exportCounter >= killInterval;
    }

    private static void killAlreadyRunningProcess(int port) throws IOException, InterruptedException {
        // The port is the script's only argument. The exit status is not checked, so the log line
        // is written either way.
        Process process = Runtime.getRuntime().exec(killprocess + " " + port);
        process.waitFor();
        LOGGER.log(Level.INFO, "Killed already running process on port:{0}", port);
    }

    private void initialSetup() {

        // Pids are looked up only off Windows. getPID stores -1 when it finds none, and the
        // tracker and killAllProcess skip that value.
        if (OSFinder.getOS() != OSFinder.OS.WINDOWS) {
            int pid = ServerAPI.getPID(port);
            ServerConfig.pidMap.put(port, pid);
        }

        LOGGER.log(Level.INFO, "Server started running on port {0}", port);
    }

    /**
     * Destroys the process, then closes its three streams. The finally block sets process to null
     * even if a close fails, which stops the shutdown hook from acting later.
     */
    public void killServer() {
        LOGGER.log(Level.INFO, "Killing process started for Server running on port {0}", port);
        try {
            process.destroy();
            LOGGER.log(Level.INFO, "Killing process completed for Server running on port {0}", port);
            process.getErrorStream().close();
            process.getInputStream().close();
            process.getOutputStream().close();
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Error while shutting down server process running on port " + port, ex);
        } finally {
            process = null;
        }
    }

    public int getPort() {
        return port;
    }

    /**
     * Joins the current output and error gobbler messages under a port header, between two hash
     * lines.
     */
    public String getLog() {
        return hashLine
                + "\nPort" + getPort() + ": LOG\n"
                + "OUTPUT_STREAM>" + outputGobbler.getMessage() + "\n"
                + "ERROR_STREAM>" + errorGobbler.getMessage() + "\n"
                + hashLine + "\n";
    }

    public static String getHashLine() {
        StringBuilder line = new StringBuilder();

        for (int i = 0; i < 10; i++) {
            line.append("##");
        }

        return line.toString();
    }

    /**
     * A 400 reply becomes InvalidDataException. Any other non-200 reply becomes
     * MemoryExceedException if its error body has the memory marker, and
     * ServerNeedKillingException if not. A read timeout also becomes ServerNeedKillingException.
     * readTimeout is in milliseconds.
     */
    public Object exportFromPhantomServer(JSONObject jsonObject, int readTimeout) throws ServerNeedKillingException, Exception {
        if (ServerConfig.killServer) {
            exportCounter++;
        }

        // Clearing the messages first means getLog reports only this export's process output.
        outputGobbler.clearMessage();
        errorGobbler.clearMessage();

        // The whole JSON text is URL-encoded as a single form field named jsondata.
        String urlParameters = "jsondata=" + URLEncoder.encode(jsonObject.toString(), "utf-8");
        HttpURLConnection connection = null;

        try {
            //Create connection
            URL url = new URL(ServerConfig.host + ":" + port);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The URL-encoded text is pure ASCII, so this length, counted in the default charset,
            // matches the UTF-8 bytes written below.
            connection.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes().length));
            connection.setRequestProperty("Content-Language", "en-US");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            connection.setConnectTimeout(ServerConfig.connecttimeout);

            // Example: a caller value of 30000 with a readTimeoutBuffer of 5000 gives a read
            // timeout of 35000 ms.
            readTimeout = readTimeout + ServerConfig.readTimeoutBuffer;

            connection.setReadTimeout(readTimeout);

            //Send request
            OutputStream out = null;

            // The body is written in full and its stream closed before getResponseCode waits for
            // the reply.
            try {
                out = connection.getOutputStream();
                out.write(urlParameters.getBytes("utf-8"));
            } finally {
                if (out != null) {
                    out.close();
                }
            }

            int responseCode = connection.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_OK) {

                if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    LOGGER.log(Level.WARNING, "Custom Export failed for invalid data");
                    throw new InvalidDataException(getLog());
                } else {
                    // A non-200 reply's text comes from the error stream, not the input stream.
                    String errormsg = stream2string(connection, true);

                    if (errormsg.contains("**Memory Exceeded**")) {
                        throw new MemoryExceedException(getLog());
                    }

                    throw new ServerNeedKillingException(errormsg + "\n" + getLog());
                }
            }

            LOGGER.log(Level.INFO, getLog());

            String contentType = connection.getContentType();

            // The content type picks the result. The file type streams the body into the requested
            // file, and HTML returns the text. Any other type also returns the text, unless it
            // starts with RESULT_IS_FILE.
            if (contentType.equals(ServerConfig.CONTENT_TYPE_FILE)) {
                return stream2file(connection, jsonObject);
            } else if (contentType.equals(ServerConfig.CONTENT_TYPE_HTML)) {
                return stream2string(connection);
            } else {
                String response = stream2string(connection);
                if (response.startsWith(ServerConfig.RESULT_IS_FILE)) {
                    // Example: the marker followed by " out.png\n" is trimmed to "out.png", and a
                    // File for that path is returned.
                    String filelocation = response.substring(ServerConfig.RESULT_IS_FILE.length()).trim();
                    return new File(filelocation);
                }

                return response;
            }

        } catch (SocketTimeoutException ex) {
            // A read timeout is reported like a failed server, with the gobbler log attached.
            throw new ServerNeedKillingException(ex.getMessage() + "\nConnection read timeout\n" + getLog());
        } finally {

            // The connection is disconnected on every path, whether the call returns or throws.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static String stream2string(HttpURLConnection connection) throws IOException {
        return stream2string(connection, false);
    }

    /**
     * Reads the chosen stream line by line and ends every line with '\n', whatever the original
     * endings were. A body with no final newline gains one, and an empty body gives "".
     */
    public static String stream2string(HttpURLConnection connection, boolean isError) throws IOException {
        InputStream is = null;
        BufferedReader rd = null;
        String line;
        StringBuffer response = new StringBuffer();
        try {
            is = (isError) ? connection.getErrorStream() : connection.getInputStream();
            rd = new BufferedReader(new InputStreamReader(is));

            while ((line = rd.readLine()) != null) {
                response.append(line);
                response.append('\n');
            }
        } finally {
            if (rd != null) {
                rd.close();
            }

            if (is != null) {
                is.close();
            }
        }
        return response.toString();
    }

    /**
     * Copies the body in ServerConfig.buffer_size chunks into the file named by the request's
     * CustomExport.FILENAME value. A relative name resolves against the working directory. A
     * missing key throws JSONException before any stream is opened.
     */
    public static File stream2file(HttpURLConnection connection, JSONObject jsonObject) throws IOException, JSONException {

        String filename = jsonObject.getString(CustomExport.FILENAME);
        File outFile = new File(filename);

        InputStream inputStream = connection.getInputStream();
        FileOutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(outFile);

            byte[] buffer = new byte[ServerConfig.buffer_size];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }

            if (inputStream != null) {
                inputStream.close();
            }
        }

        return outFile;
    }

    @Override
    public String toString() {
        return "CUSTOM_EXPORT_SERVER_PORT=" + port;
    }

    /**
     * Windows runs the batch script directly. MAC and every other OS run the shell script through
     * sh.
     */
    public static String getKillProcessName() {
        String killProcessString;

        switch (OSFinder.getOS()) {
            case WINDOWS:
                killProcessString = "killExportServer.bat";
                break;
            case MAC:
                killProcessString = "sh killExportServer.sh";
                break;
            default:
                killProcessString = "sh killExportServer.sh";
        }
        return killProcessString;
    }
}
