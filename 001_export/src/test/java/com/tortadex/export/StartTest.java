/*
 * Checks how starting fails and how it affects other processes on the host. Settings that lack a
 * required location are refused with a message naming the missing key, and an export attempted
 * without any start is refused. Starting a server ends a process already listening on that
 * server's port but spares one listening on a port with more digits. The listeners run in node and
 * print ready once they are bound.
 */
package com.tortadex.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortadex.export.api.CustomExportUtil;
import com.tortadex.export.server.ServerConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @TempDir
    File dir;

    @Test
    void startRefusesSettingsWithoutCommandOrScriptLocation() throws Exception {
        File settings = new File(dir, "export.properties");
        // Only the script location is in the file and the overrides are null, so the command
        // location is the missing key.
        Files.writeString(settings.toPath(), "SCRIPTLOCATION=stubs/\n");
        RuntimeException noCommand = assertThrows(RuntimeException.class,
                () -> CustomExportUtil.startCustomExport(null, settings.getPath()));
        assertEquals("Export Configuration Property does not contain required parameters: COMMANDLOCATION", noCommand.getMessage());

        // An empty file plus a command location override shows that overrides count toward the
        // required keys, which leaves only the script location missing.
        Files.writeString(settings.toPath(), "");
        RuntimeException noScript = assertThrows(RuntimeException.class,
                () -> CustomExportUtil.startCustomExport(Exports.props(ServerConfig.COMMANDLOCATION, "stubs/phantomjs"), settings.getPath()));
        assertEquals("Export Configuration Property does not contain required parameters: SCRIPTLOCATION", noScript.getMessage());
    }

    @Test
    void exportBeforeStartIsRefused() {
        // No start is called in this test, and the export is expected to be refused with the
        // message below.
        Exception e = assertThrows(Exception.class, () -> CustomExportUtil.exportFromPhantomjs(Exports.htmlExport("<p>x</p>")));
        assertEquals("CustomExport is not initialized. Please initialized first using the ServerConfig.initCustomProperty(Properties p)", e.getMessage());
    }

    @Test
    void startingAServerKillsWhatListensOnItsPortButNotOnALongerPort() throws Exception {
        // The test expects a pool server on port 9989, so this listener should be gone after the
        // first export; 19989 ends in the same digits, so only an exact port match spares it.
        Process stale = listen(9989);
        Process other = listen(19989);
        try {
            Exports.start();
            assertEquals("<p>x</p>\n", CustomExportUtil.exportFromPhantomjs(Exports.htmlExport("<p>x</p>")));
            Exports.assertGone((int) stale.pid());
            assertTrue(other.isAlive(), "the listener on port 19989 was killed");
            CustomExportUtil.stopCustomExport();
        } finally {
            // Only the other listener is ended here, because start is expected to have killed the
            // stale one already.
            other.destroy();
        }
    }

    private static Process listen(int port) throws Exception {
        Process process = new ProcessBuilder("node", "-e",
                "require('net').createServer().listen(+process.argv[1], '127.0.0.1', () => console.log('ready'))", "" + port).start();
        // Blocks until node prints ready, so the port is taken before the test goes on.
        assertEquals("ready", new BufferedReader(new InputStreamReader(process.getInputStream())).readLine());
        return process;
    }
}
