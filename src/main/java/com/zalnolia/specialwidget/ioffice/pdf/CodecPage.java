/*
 * A page that reports its size and decode state and renders whole or sliced bitmaps at a given
 * size.
 */
package com.zalnolia.specialwidget.ioffice.pdf;

import android.graphics.Bitmap;
import android.graphics.RectF;

public interface CodecPage {
    void waitForDecode();

    int getWidth();

    int getHeight();

    boolean isDecoding();

    Bitmap renderBitmap(int w, int h);

    Bitmap renderBitmap(int pageWidth, int pageHeight, RectF pageSliceBounds);

    void recycle();
}
