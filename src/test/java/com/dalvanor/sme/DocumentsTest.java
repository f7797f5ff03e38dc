/*
 * Each test launches the app and builds a page through Lua window:open; the page's script runs
 * BIND and then the test's own Lua. Results are checked as files under the ioffice folder in the
 * activity's files directory, and as properties of widgets looked up by name in
 * Component.VWIDGETARRAY. The PDF test writes its input itself, using a two-page document built by
 * pdf(), and compares both the generated HTML and the image sizes.
 */
package com.dalvanor.sme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.webkit.WebView;

import com.zalnolia.tools.ui.Component;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The Documents jobs, from page scripts that reach DealFile, DealFileBak and Pdf2Html through luajava.bindClass. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    /**
     * The Lua prefix of every test script: it binds the classes and the current activity taken
     * from ConfigManager.currentView_, and calls DealFile:makeFile before the test's own lines
     * run.
     */
    private static final String BIND = "local DealFile = luajava.bindClass('com.zalnolia.specialwidget.ioffice.DealFile')\n"
            + "local Bak = luajava.bindClass('com.zalnolia.specialwidget.ioffice.DealFileBak')\n"
            + "local Pdf2Html = luajava.bindClass('com.zalnolia.specialwidget.ioffice.pdf.Pdf2Html')\n"
            + "local activity = luajava.bindClass('com.dalvanor.sme.ConfigManager').currentView_\n"
            + "DealFile:makeFile(activity)\n";

    private EMPView activity;
    private File ioffice;

    @Before
    public void start() throws Exception {
        activity = StartApp.launch();
        StartApp.runLooper(200);
        // The tests build their expected paths from this folder, expecting DealFile's directory
        // fields to point inside it.
        ioffice = new File(activity.getFilesDir(), "ioffice");
    }

    /** Opens a page with a label "out" and a web view "pdfview" whose script runs BIND and then script, as window:open does. */
    private void open(String script) throws Exception {
        // The label "out" receives text results from the script, and "pdfview" is the web view the
        // PDF test loads into.
        String page = "<html><body><label name='out'></label><br/><webview name='pdfview' url=''></webview><script>\n"
                + BIND + script + "\n</script></body></html>";
        // Long brackets of level 2 keep the page text intact even if it contains "]]". A return
        // value of 0 means the Lua chunk ran without error.
        assertEquals(0, Component.LUASTATE.LdoString("window:open([==[" + page + "]==])"));
        // Runs the main looper so the page is built before the test inspects it.
        StartApp.runLooper(200);
    }

    private static Component widget(String name) {
        // Returns the first widget with the given name, and fails the test if none has it.
        for (Object o : Component.VWIDGETARRAY) {
            if (name.equals(((Component) o).getPropertyByName("name"))) {
                return (Component) o;
            }
        }
        throw new AssertionError("no widget " + name);
    }

    /** A two-page PDF: the first page inherits its 200x300 MediaBox from the page tree, the second is 300x200. */
    private static byte[] pdf() {
        // Objects are numbered 1 to 4 by their position in this array.
        String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 200 300] >>",
                "<< /Type /Page /Parent 2 0 R >>", "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 200] >>" };
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        // "0 5" declares five entries: the free entry for object 0, then one per object.
        StringBuilder xref = new StringBuilder("xref\n0 5\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            // Each offset is recorded before its object is appended, so it is that object's byte
            // offset in the file, zero-padded to ten digits. Byte and char counts match because
            // the text is ASCII.
            xref.append(String.format("%010d 00000 n \n", out.length()));
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        // The xref table starts at this offset, which startxref must give.
        int start = out.length();
        out.append(xref).append("trailer\n<< /Size 5 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void preparesCacheFoldersAndClearsTransferFile() throws Exception {
        // Checks that after both makeFile calls the transfer file of each type exists, and that
        // cleartransferFile has emptied the txt folder.
        open("Bak:makeFile(activity)\nDealFile:cleartransferFile(activity, DealFile.txtDirectoryPath_)");
        for (String f : new String[] { "pdf/transfer.pdf", "tif/transfer.tif", "tifs/transfer.tifs", "png/transfer.png",
                "doc/transfer.doc", "doc/transfer.docx", "excel/transfer.xls", "excel/transfer.xlsx" }) {
            assertTrue(f, new File(ioffice, f).isFile());
        }
        assertArrayEquals(new String[0], new File(ioffice, "txt").list());
    }

    @Test
    public void tellsFileTypeByName() throws Exception {
        // Concatenates the type codes of six names; the expected "123450" gives doc 1, docx 2, xls
        // 3, xlsx 4, pdf 5 and txt 0.
        open("local t = ''\nfor _, n in ipairs({'a.doc', 'a.docx', 'a.xls', 'a.xlsx', 'a.pdf', 'a.txt'}) do\n"
                + "t = t .. Bak:getTypeByFileName(n) end\ndocument:getElementsByName('out')[1]:setPropertyByName('text', t)");
        assertEquals("123450", widget("out").getPropertyByName("text"));
    }

    @Test
    public void showsPdfAsHtmlPageInWebView() throws Exception {
        File pdfDir = new File(ioffice, "pdf");
        pdfDir.mkdirs();
        // Written as transfer.pdf, which the script reaches through DealFile.pdfDirectoryPath_ and
        // pdfFileName_.
        Files.write(new File(pdfDir, "transfer.pdf").toPath(), pdf());
        open("local pdf = luajava.new(Pdf2Html, DealFile.pdfDirectoryPath_ .. '/' .. DealFile.pdfFileName_,"
                + " DealFile.pdfDirectoryPath_, 'statement')\npdf:convert2Html()\n"
                + "document:getElementsByName('pdfview')[1].realView_:loadUrl('file://' .. pdf:convert2File())");
        File html = new File(pdfDir, "pdf.html");
        assertEquals("file://" + html, shadowOf((WebView) widget("pdfview").realView_).getLastLoadedUrl());
        // One image tag per page, named with the 'statement' prefix and the page index.
        assertEquals("<html><body><p><img src = '" + pdfDir + "/statement_0.png'></p><br><p><img src = '" + pdfDir
                + "/statement_1.png'></p><br></body></html>", new String(Files.readAllBytes(html.toPath()), "UTF-8"));
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Reads only the image size; the same options object is reused, and each decode overwrites
        // outWidth and outHeight.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pdfDir + "/statement_1.png", size);
        // Page 2 uses its own MediaBox (300x200), while page 1 must use the 200x300 box inherited
        // from the page tree.
        assertEquals("300x200", size.outWidth + "x" + size.outHeight);
        BitmapFactory.decodeFile(pdfDir + "/statement_0.png", size);
        assertEquals("200x300", size.outWidth + "x" + size.outHeight);
    }

    @Test
    public void addsBorderToHtmlFile() throws Exception {
        File excel = new File(ioffice, "excel");
        excel.mkdirs();
        Files.write(new File(excel, "transfer.html").toPath(), "<table><tr><td>1</td></tr></table>".getBytes("UTF-8"));
        // addBorder is expected to append a style block after the existing content.
        open("Bak:addBorder(DealFile.excelDirectoryPath_ .. '/transfer.html')");
        assertEquals("<table><tr><td>1</td></tr></table><style type='text/css'> table{border:2px solid #B1CDE3;}</style>",
                new String(Files.readAllBytes(new File(excel, "transfer.html").toPath()), "UTF-8"));
    }

    @Test
    public void missingFileIsReported() throws Exception {
        // pcall captures the error from converting a missing PDF into err; addBorder then runs on
        // a missing HTML file.
        open("local ok, err = pcall(function() luajava.new(Pdf2Html, DealFile.pdfDirectoryPath_ .. '/none.pdf',"
                + " DealFile.pdfDirectoryPath_, 'none'):convert2Html() end)\n"
                + "Bak:addBorder(DealFile.excelDirectoryPath_ .. '/none.html')\n"
                + "document:getElementsByName('out')[1]:setPropertyByName('text', err)");
        // The error text must name the full missing path, and addBorder must not have created the
        // file.
        assertTrue(widget("out").getPropertyByName("text").contains("无效的文件路径:" + new File(ioffice, "pdf/none.pdf")));
        assertFalse(new File(ioffice, "excel/none.html").exists());
    }
}
