package com.zalnolia.specialwidget.ioffice.pdf;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Opens a document through a decoding backend and gives access to its pages.
 */
public interface DecodeService {
    void setContentResolver(ContentResolver contentResolver);

    /**
     * getDocument and getPageCount read what this opened.
     */
    void open(Uri fileUri);

    CodecDocument getDocument();

    int getPageCount();

    /**
     * Releases the document and the decoding backend.
     */
    void recycle();
}
