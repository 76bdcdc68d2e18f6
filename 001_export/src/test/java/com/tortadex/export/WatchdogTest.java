/*
 * Checks that the tracker ends a server whose export runs longer than MAXEXPORTTIME, and that the
 * pool still serves the next export afterwards.
 */
package com.tortadex.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortadex.export.api.CustomExport;
import com.tortadex.export.api.CustomExportUtil;
import com.tortadex.export.server.ServerConfig;
import com.tortadex.export.server.ServerNeedKillingException;

import org.junit.jupiter.api.Test;

class WatchdogTest {

    @Test
    void trackerKillsAServerWhoseExportRunsPastMaxExportTime() throws Exception {
        Exports.start();
        // With a 1 s limit the export is overlong long before its 100 s selector wait would end.
        ServerConfig.resetProps(Exports.props(ServerConfig.MAXEXPORTTIME, "1000"));
        // the tracker checks once a minute; without it this export would wait 100 s for its selector
        CustomExport ce = Exports.htmlExport("<p>never ready</p>");
        ce.addWaitFor("#never");
        ce.addMaxWaitingTimeForCondition(100000);

        long started = System.currentTimeMillis();
        assertThrows(ServerNeedKillingException.class, () -> CustomExportUtil.exportFromPhantomjs(ce));
        // 90 s leaves room for a tracker pass a minute in while staying under the 100 s selector
        // wait.
        assertTrue(System.currentTimeMillis() - started < 90000, "the export was not killed");
        assertEquals("<p>next</p>\n", CustomExportUtil.exportFromPhantomjs(Exports.htmlExport("<p>next</p>")));
        CustomExportUtil.stopCustomExport();
    }
}
