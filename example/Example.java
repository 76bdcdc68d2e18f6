/*
 * Runs five sample exports through one started export session: a landscape A4 PDF, a 640-wide PNG
 * of a local page, HTML output, a JavaScript result and a Base64 A5 PDF. Each export builds a
 * CustomExport, passes it to exportFromPhantomjs and prints the returned value. The session must
 * be started before the first export and is stopped in the finally block afterwards.
 */
import com.tortadex.export.api.CustomExport;
import com.tortadex.export.api.CustomExportUtil;
import com.tortadex.export.api.ORIENTATION;
import com.tortadex.export.api.PAPERTYPE;
import com.tortadex.export.api.PDFConfig;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Example of the export library (002_export's API), run from the repository root with the settings in export.properties.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Raising the root logger to WARNING hides lower-level log records, so the output is
        // mostly the result lines.
        Logger.getLogger("").setLevel(Level.WARNING);
        int status = 0;
        // Must run before any exportFromPhantomjs call, and is paired with the stopCustomExport
        // call below.
        CustomExportUtil.startCustomExport(null, "export.properties");
        try {
            CustomExport pdf = new CustomExport();
            pdf.addHTMLSource("<h1>Quarterly report</h1><p>Sales rose by twelve percent.</p>");
            PDFConfig pdfConfig = new PDFConfig(PAPERTYPE.A4);
            pdfConfig.addOrientation(ORIENTATION.LANDSCAPE);
            pdf.addPdfParams(pdfConfig);
            pdf.addFileName("example/target/report.pdf");
            print("PDF", CustomExportUtil.exportFromPhantomjs(pdf));

            CustomExport image = new CustomExport();
            // The relative path resolves against the working directory, so the page is found only
            // when run from the repository root.
            image.addURL(new File("example/page.html").toURI().toString());
            image.addViewPortWidth(640);
            image.addFileName("example/target/page.png");
            print("PNG", CustomExportUtil.exportFromPhantomjs(image));

            CustomExport html = new CustomExport();
            html.addHTMLSource("<p>Hello <b>HTML</b></p>");
            html.addOutType("html");
            print("HTML", CustomExportUtil.exportFromPhantomjs(html));

            CustomExport js = new CustomExport();
            js.addHTMLSource("<p>JS</p>");
            // In JavaScript, 6 * 7 evaluates to 42, so the returned text ends in "6 x 7 = 42".
            js.addJSExecution(null, "return 'in PhantomJS: ' + window.BROWSER_PHANTOMJS + ', 6 x 7 = ' + 6 * 7;");
            js.addFileName("example/target/js.txt");
            print("JS", CustomExportUtil.exportFromPhantomjs(js));

            CustomExport base64 = new CustomExport();
            base64.addHTMLSource("<p>Base64</p>");
            base64.addPdfParams(new PDFConfig(PAPERTYPE.A5));
            base64.addIsBase64(true);
            print("Base64 PDF", CustomExportUtil.exportFromPhantomjs(base64));
        } catch (Exception e) {
            e.printStackTrace();
            status = 1;
        } finally {
            CustomExportUtil.stopCustomExport();
        }
        // PhantomTracker's thread never ends
        System.exit(status);
    }

    private static void print(String what, Object result) {
        // A File result prints its path and size in bytes; any other value, including null, prints
        // as its trimmed string form.
        if (result instanceof File) {
            File file = (File) result;
            System.out.println(what + ": " + file.getPath() + " (" + file.length() + " bytes)");
        } else {
            System.out.println(what + ": " + String.valueOf(result).trim());
        }
    }
}
