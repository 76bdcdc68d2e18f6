/*
 * Runs exports through the library's public entry point against one server pool that the whole
 * class shares, and checks each output by its bytes: the PDF's text and page size, the PNG's
 * width, the returned HTML, a script result and Base64 output. Other tests check that bad requests
 * are refused, that a timed-out export leaves the pool usable, that a settings reset replaces the
 * running server processes, and that stopping ends every process. The ordering annotation makes
 * the reset test run before the stop test, because the stop ends the servers the class shares.
 */
package com.tortadex.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortadex.export.api.CustomExport;
import com.tortadex.export.api.CustomExportUtil;
import com.tortadex.export.api.ORIENTATION;
import com.tortadex.export.api.PAPERTYPE;
import com.tortadex.export.api.PDFConfig;
import com.tortadex.export.server.InvalidDataException;
import com.tortadex.export.server.ServerConfig;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExportTest {

    /**
     * Static, so one temporary directory serves every test in the class, and all output files are
     * written into it.
     */
    @TempDir
    static File dir;

    @BeforeAll
    static void start() throws Exception {
        // Called once for the whole class, so every test below exports through the same pool of
        // servers.
        Exports.start();
    }

    @Test
    void pdfHoldsThePageTextOnTheConfiguredPaper() throws Exception {
        CustomExport ce = new CustomExport();
        ce.addHTMLSource("<h1>Hello PDF</h1>");
        PDFConfig pdfConfig = new PDFConfig(PAPERTYPE.A4);
        pdfConfig.addOrientation(ORIENTATION.LANDSCAPE);
        ce.addPdfParams(pdfConfig);
        ce.addFileName(new File(dir, "out.pdf").getPath());

        File pdf = (File) CustomExportUtil.exportFromPhantomjs(ce);
        // ISO-8859-1 maps each byte to exactly one char, so the binary PDF survives decoding and
        // its text markers can be searched.
        String content = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(content.startsWith("%PDF"));
        assertTrue(content.contains("(Hello PDF)"));
        // A4 in landscape measures 842 by 595 points, so this MediaBox shows that both the paper
        // type and the orientation were applied.
        assertTrue(content.contains("/MediaBox [0 0 842 595]"));
    }

    @Test
    void imageOfAPageReadFromAFileUrl() throws Exception {
        File page = new File(dir, "page.html");
        Files.writeString(page.toPath(), "<p>from a file</p>");
        CustomExport ce = new CustomExport();
        ce.addURL(page.toURI().toString());
        // The clip rectangle sets the image size, and its width of 120 is read back from the PNG
        // header below.
        ce.addClipRectObject(new JSONObject().put("top", 0).put("left", 0).put("width", 120).put("height", 80));
        ce.addFileName(new File(dir, "out.png").getPath());

        byte[] png = Files.readAllBytes(((File) CustomExportUtil.exportFromPhantomjs(ce)).toPath());
        // Bytes 1 to 3 of the PNG signature spell PNG, while byte 0 is not ASCII.
        assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
        // The width is the big-endian int at bytes 16 to 19, inside the IHDR chunk, and ByteBuffer
        // reads big-endian by default.
        assertEquals(120, ByteBuffer.wrap(png, 16, 4).getInt());
    }

    @Test
    void htmlStringNeedsNoFileName() throws Exception {
        // With an html out type the page comes back as a String with a trailing newline, not as a
        // File.
        assertEquals("<p>Hello HTML</p>\n", CustomExportUtil.exportFromPhantomjs(Exports.htmlExport("<p>Hello HTML</p>")));
    }

    @Test
    void javaScriptRunsInThePageAfterItsFiles() throws Exception {
        File lib = new File(dir, "lib.js");
        Files.writeString(lib.toPath(), "var base = 40;");
        CustomExport ce = new CustomExport();
        ce.addHTMLSource("<p>js</p>");
        // lib.js runs first and sets base to 40, so the script returns result 42 only when the
        // page also defines window.BROWSER_PHANTOMJS, and returns no otherwise.
        ce.addJSExecution(new String[]{lib.getPath()}, "return window.BROWSER_PHANTOMJS ? 'result ' + (base + 2) : 'no';");
        ce.addFileName(new File(dir, "js.txt").getPath());
        assertEquals("result 42\n", CustomExportUtil.exportFromPhantomjs(ce));
    }

    @Test
    void base64NeedsNoFileName() throws Exception {
        CustomExport ce = new CustomExport();
        ce.addHTMLSource("<p>Hello Base64</p>");
        ce.addPdfParams(new PDFConfig(PAPERTYPE.A5));
        // With Base64 on, the PDF comes back as a String, so no file name is set.
        ce.addIsBase64(true);
        // The MIME decoder skips line breaks and any other characters outside the Base64 alphabet,
        // so wrapped output still decodes to the PDF bytes.
        String pdf = new String(Base64.getMimeDecoder().decode((String) CustomExportUtil.exportFromPhantomjs(ce)), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF"));
        assertTrue(pdf.contains("(Hello Base64)"));
    }

    @Test
    void badRequestsAreRefused() throws Exception {
        CustomExport noFileName = new CustomExport();
        noFileName.addHTMLSource("<p>x</p>");
        noFileName.addPdfParams(new PDFConfig(PAPERTYPE.A4));
        // PDF output without Base64 needs a file name, unlike the Base64 test above.
        assertThrows(IllegalArgumentException.class, () -> CustomExportUtil.exportFromPhantomjs(noFileName));

        CustomExport noSource = new CustomExport();
        noSource.addOutType("html");
        // An out type alone, with neither an HTML source nor a URL, fails as invalid data.
        assertThrows(InvalidDataException.class, () -> CustomExportUtil.exportFromPhantomjs(noSource));
    }

    @Test
    void selectorThatNeverAppearsTimesOutAndTheNextExportWorks() throws Exception {
        CustomExport ce = Exports.htmlExport("<p>no such element</p>");
        ce.addWaitFor("#chart");
        // The selector never appears, so after 300 ms of waiting the export fails with
        // TimeoutException.
        ce.addMaxWaitingTimeForCondition(300);
        assertThrows(TimeoutException.class, () -> CustomExportUtil.exportFromPhantomjs(ce));
        // This export must still succeed, which shows the pool recovers from the timed-out one.
        assertEquals("<p>after</p>\n", CustomExportUtil.exportFromPhantomjs(Exports.htmlExport("<p>after</p>")));
    }

    @Test
    @Order(Integer.MAX_VALUE - 1)
    void resetStackSizeKillsTheServersAndTheNextExportRunsOnANewOne() throws Exception {
        CustomExportUtil.exportFromPhantomjs(Exports.htmlExport("<p>before</p>"));
        List<Integer> before = Exports.pids();
        assertFalse(before.isEmpty());

        // Resetting STACKSIZE is expected to end every server counted before, and assertGone waits
        // up to about 10 s for each of them.
        ServerConfig.resetProps(Exports.props(ServerConfig.STACKSIZE, "16384"));
        for (int pid : before) {
            Exports.assertGone(pid);
        }
        assertEquals("<p>after</p>\n", CustomExportUtil.exportFromPhantomjs(Exports.htmlExport("<p>after</p>")));
        List<Integer> after = Exports.pids();
        // After one export exactly one server runs, and its PID differs from the first one seen
        // before the reset.
        assertEquals(1, after.size());
        assertNotEquals(before.get(0), after.get(0));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void stopEndsEveryServerProcess() throws Exception {
        CustomExportUtil.exportFromPhantomjs(Exports.htmlExport("<p>last</p>"));
        List<Integer> running = Exports.pids();
        assertFalse(running.isEmpty());
        // Each PID seen running just before this call is then awaited until it is gone.
        CustomExportUtil.stopCustomExport();
        for (int pid : running) {
            Exports.assertGone(pid);
        }
    }
}
