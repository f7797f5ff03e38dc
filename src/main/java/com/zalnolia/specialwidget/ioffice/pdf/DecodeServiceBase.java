package com.zalnolia.specialwidget.ioffice.pdf;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Decode service over a CodecContext: the document opened from a URI (a null content resolver is
 * enough for file URIs), released together with the context.
 */
public class DecodeServiceBase implements DecodeService {
    private final CodecContext codecContext;
    private ContentResolver contentResolver;
    private CodecDocument document;

    public DecodeServiceBase(CodecContext codecContext) {
        this.codecContext = codecContext;
    }

    public void setContentResolver(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
        // The codec context gets the same resolver; set it before open for content URIs.
        codecContext.setContentResolver(contentResolver);
    }

    public void open(Uri fileUri) {
        document = codecContext.openDocument(PathFromUri.retrieve(contentResolver, fileUri));
    }

    public CodecDocument getDocument() {
        return document;
    }

    public int getPageCount() {
        // Needs open first; document is null until then.
        return document.getPageCount();
    }

    public void recycle() {
        // The context is released even when nothing was opened.
        if (document != null) {
            document.recycle();
        }
        codecContext.recycle();
    }
}
