// Stand-in for VuDroid's PDF codec (org.vudroid.pdfdroid.codec, over its native mupdf library "vudroid"; outside code
// that can't be had): hands the document on to android.graphics.pdf.PdfRenderer where it runs; otherwise reads the
// page count and page sizes from the PDF itself (plain objects, as PdfDocument writes them) and pages come out blank.
package org.vudroid.pdfdroid.codec;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.zalnolia.specialwidget.ioffice.pdf.CodecContext;
import com.zalnolia.specialwidget.ioffice.pdf.CodecDocument;
import com.zalnolia.specialwidget.ioffice.pdf.CodecPage;
import com.zalnolia.specialwidget.ioffice.pdf.VuDroidLibraryLoader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfContext implements CodecContext {
    static {
        VuDroidLibraryLoader.load();
    }

    private static final Pattern ROOT = Pattern.compile("/Root\\s+(\\d+)\\s+\\d+\\s+R");
    private static final Pattern PAGES = Pattern.compile("/Pages\\s+(\\d+)\\s+\\d+\\s+R");
    private static final Pattern KIDS = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]");
    private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R");
    private static final Pattern MEDIABOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-.\\d]+)\\s+([-.\\d]+)\\s+([-.\\d]+)\\s+([-.\\d]+)\\s*\\]");

    public void setContentResolver(ContentResolver contentResolver) {
        // documents are opened by path
    }

    public CodecDocument openDocument(String fileName) {
        File file = new File(fileName);
        try {
            return new Document(new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)), null);
        } catch (Throwable e) {
            // no working PDF renderer on this host (its native part is missing); it has closed the descriptor
        }
        try {
            List<float[]> sizes = new ArrayList<float[]>();
            String pdf = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
            Matcher root = ROOT.matcher(pdf);
            if (root.find()) {
                Matcher pages = PAGES.matcher(object(pdf, root.group(1)));
                if (pages.find()) {
                    addPages(pdf, pages.group(1), new float[] { 0, 0, 612, 792 }, sizes);
                }
            }
            return new Document(null, sizes);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void recycle() {
    }

    /** The text of object n (its last definition) */
    private static String object(String pdf, String n) {
        Matcher m = Pattern.compile("(?s)(?<!\\d)" + n + "\\s+\\d+\\s+obj(.*?)endobj").matcher(pdf);
        String text = "";
        while (m.find()) {
            text = m.group(1);
        }
        return text;
    }

    /** Walks the page tree: a node with /Kids is a page tree node, any other a page; the MediaBox is inherited */
    private static void addPages(String pdf, String n, float[] box, List<float[]> sizes) {
        String dict = object(pdf, n);
        Matcher m = MEDIABOX.matcher(dict);
        if (m.find()) {
            box = new float[] { Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2)),
                    Float.parseFloat(m.group(3)), Float.parseFloat(m.group(4)) };
        }
        Matcher kids = KIDS.matcher(dict);
        if (kids.find()) {
            Matcher ref = REF.matcher(kids.group(1));
            while (ref.find()) {
                addPages(pdf, ref.group(1), box, sizes);
            }
        } else {
            sizes.add(new float[] { Math.abs(box[2] - box[0]), Math.abs(box[3] - box[1]) });
        }
    }

    /** An open document: PdfRenderer's, or the page sizes read from the file */
    static class Document implements CodecDocument {
        private final PdfRenderer renderer_;
        private final List<float[]> sizes_;
        /** PdfRenderer keeps one page open at a time */
        private Page open_;

        Document(PdfRenderer renderer, List<float[]> sizes) {
            renderer_ = renderer;
            sizes_ = sizes;
        }

        public CodecPage getPage(int pageNum) {
            if (renderer_ == null) {
                return new Page(null, (int) sizes_.get(pageNum)[0], (int) sizes_.get(pageNum)[1]);
            }
            // Fetching a page closes the one fetched before it, so an earlier Page renders blank
            // from then on. VuDroid's pages stay open independently until each is recycled.
            if (open_ != null) {
                open_.recycle();
            }
            PdfRenderer.Page page = renderer_.openPage(pageNum);
            open_ = new Page(page, page.getWidth(), page.getHeight());
            return open_;
        }

        public int getPageCount() {
            return renderer_ != null ? renderer_.getPageCount() : sizes_.size();
        }

        public void recycle() {
            if (renderer_ != null) {
                if (open_ != null) {
                    open_.recycle();
                }
                renderer_.close();
            }
        }
    }

    /** A page, in PDF points; rendered on a white ARGB_8888 bitmap */
    static class Page implements CodecPage {
        private PdfRenderer.Page page_;
        private final int width_;
        private final int height_;

        Page(PdfRenderer.Page page, int width, int height) {
            page_ = page;
            width_ = width;
            height_ = height;
        }

        public void waitForDecode() {
            // decoding is synchronous
        }

        public int getWidth() {
            return width_;
        }

        public int getHeight() {
            return height_;
        }

        public boolean isDecoding() {
            return false;
        }

        public Bitmap renderBitmap(int w, int h) {
            return renderBitmap(w, h, new RectF(0, 0, 1, 1));
        }

        /** pageSliceBounds: the part of the page drawn, as fractions of its width and height */
        public Bitmap renderBitmap(int pageWidth, int pageHeight, RectF pageSliceBounds) {
            Bitmap bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            if (page_ != null) {
                Matrix matrix = new Matrix();
                matrix.setScale(pageWidth / (width_ * pageSliceBounds.width()),
                        pageHeight / (height_ * pageSliceBounds.height()));
                matrix.preTranslate(-pageSliceBounds.left * width_, -pageSliceBounds.top * height_);
                page_.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            }
            return bitmap;
        }

        public void recycle() {
            if (page_ != null) {
                page_.close();
                page_ = null;
            }
        }
    }
}
