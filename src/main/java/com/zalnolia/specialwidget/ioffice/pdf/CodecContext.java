/*
 * Opens a named file as a CodecDocument and releases decoder resources when recycled.
 */
package com.zalnolia.specialwidget.ioffice.pdf;

import android.content.ContentResolver;

public interface CodecContext {
    void setContentResolver(ContentResolver contentResolver);

    CodecDocument openDocument(String fileName);

    void recycle();

}
