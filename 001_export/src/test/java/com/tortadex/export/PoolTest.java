/*
 * Checks that concurrent exports never use more servers than the pool size, and that an export
 * which waits longer than the pool's maximum wait for a free server fails.
 */
package com.tortadex.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortadex.export.api.CustomExport;
import com.tortadex.export.api.CustomExportUtil;
import com.tortadex.export.server.ServerConfig;
import com.tortadex.export.server.ServerNeedKillingException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class PoolTest {

    @Test
    void concurrentExportsShareAtMostPoolSizeServersAndWaitAtMostPoolMaxWait() throws Exception {
        // With two servers and a 500 ms wait, three exports of a page that takes 2 s leave one
        // export waiting too long.
        Exports.start(ServerConfig.POOLSIZE, "2", ServerConfig.POOLMAXWAIT, "500");
        String slowPage = Exports.slowPage(2000);
        List<CustomExport> exports = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            CustomExport ce = new CustomExport();
            ce.addURL(slowPage);
            ce.addOutType("html");
            exports.add(ce);
        }

        int done = 0;
        for (Future<Object> result : Exports.together(exports)) {
            try {
                assertEquals("<p>slow page</p>\n", result.get());
                done++;
            } catch (ExecutionException e) {
                // The one export that could not get a server is expected to fail with
                // ServerNeedKillingException, so done ends at 2.
                assertInstanceOf(ServerNeedKillingException.class, e.getCause());
            }
        }
        assertEquals(2, done);
        assertTrue(Exports.busyPorts() <= 2);

        // A pool size of 3 gives each of the same three exports its own server, so all of them
        // succeed and the test expects three ports marked BUSY.
        ServerConfig.resetProps(Exports.props(ServerConfig.POOLSIZE, "3"));
        for (Future<Object> result : Exports.together(exports)) {
            assertEquals("<p>slow page</p>\n", result.get());
        }
        assertEquals(3, Exports.busyPorts());
        CustomExportUtil.stopCustomExport();
    }
}
