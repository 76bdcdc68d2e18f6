/*
 * Checks two tracker actions in one run: ending a server whose export exceeds MAXEXPORTTIME, and
 * replacing an idle server once its memory is measured above MAXMEMORYPERCENT, which is set to 0.
 * The overlong export runs on a background thread and its server's PID is read from timerMap. A
 * second export then runs on another server. The test waits for the overlong export to fail and
 * for the idle server's memory reading, then checks that the next export succeeds and that the
 * idle process has ended.
 */
package com.tortadex.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortadex.export.api.CustomExport;
import com.tortadex.export.api.CustomExportUtil;
import com.tortadex.export.server.ServerConfig;
import com.tortadex.export.server.ServerNeedKillingException;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class WatchdogTest {

    @Test
    void trackerKillsAnOverlongExportAndAServerOverMaxMemoryIsReplaced() throws Exception {
        Exports.start();
        // With a 1 s limit the export is overlong long before its 100 s selector wait would end.
        ServerConfig.resetProps(Exports.props(ServerConfig.MAXEXPORTTIME, "1000"));
        // A limit of 0 puts any server whose measured memory is above zero over the limit.
        ServerConfig.resetProps(Exports.props(ServerConfig.MAXMEMORYPERCENT, "0"));
        // the tracker checks once a minute; without it this export would wait 100 s for its selector
        CustomExport overlong = Exports.htmlExport("<p>never ready</p>");
        overlong.addWaitFor("#never");
        overlong.addMaxWaitingTimeForCondition(100000);
        long started = System.currentTimeMillis();
        // Runs on another thread so the test can go on while this export waits for its selector.
        Future<Object> killed = Exports.together(List.of(overlong)).get(0);
        // Polls for up to about 10 s until the tracker records the running export; the key it
        // records is used as the busy server's PID.
        for (int i = 0; i < 100 && ServerConfig.timerMap.isEmpty(); i++) {
            Thread.sleep(100);
        }
        int overlongPid = ServerConfig.timerMap.keySet().iterator().next();

        // a second server, idle when the tracker measures its memory
        CustomExportUtil.exportFromPhantomjs(Exports.htmlExport("<p>meanwhile</p>"));
        // The first server is busy with the overlong export, so the test expects this export to
        // have run on a second server and picks the PID that differs.
        int idlePid = Exports.pids().stream().filter(pid -> pid != overlongPid).findFirst().get();
        // pidMap maps each port to a PID, so a reverse lookup gives the idle server's port, which
        // is the key memoryMap uses.
        int idlePort = ServerConfig.pidMap.entrySet().stream().filter(e -> e.getValue() == idlePid).findFirst().get().getKey();

        ExecutionException e = assertThrows(ExecutionException.class, killed::get);
        assertInstanceOf(ServerNeedKillingException.class, e.getCause());
        // 90 s leaves room for a tracker pass a minute in while staying under the 100 s selector
        // wait.
        assertTrue(System.currentTimeMillis() - started < 90000, "the export was not killed");
        // Waits up to about 10 s for a non-zero memory reading on the idle port, which shows the
        // tracker has measured that server.
        for (int i = 0; i < 100 && ServerConfig.memoryMap.get(idlePort) == 0; i++) {
            Thread.sleep(100);
        }

        assertEquals("<p>next</p>\n", CustomExportUtil.exportFromPhantomjs(Exports.htmlExport("<p>next</p>")));
        // The idle server is expected to have been replaced, so its old process must end.
        Exports.assertGone(idlePid);
        CustomExportUtil.stopCustomExport();
    }
}
