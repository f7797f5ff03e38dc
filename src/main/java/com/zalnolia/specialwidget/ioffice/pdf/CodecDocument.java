/*
 * Gives the page count and pages by index, and frees them on recycle.
 */
package com.zalnolia.specialwidget.ioffice.pdf;

public interface CodecDocument {
    CodecPage getPage(int pageNum);
    int getPageCount();
    void recycle();
}
