/*
 * Applies a loaded bitmap as a layout's background, but only when the layout's CSS text names
 * background-image after background-color, so the later rule wins.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.zalnolia.tools.ui.LPLayout;

/**
 * 在主线程中设置布局的背景图片，仅当样式中background-image位于background-color之后时生效
 *
 */
public class BackgroundImageRunnable implements Runnable {
    final LPLayout layout;
    private final Bitmap bm;

    public BackgroundImageRunnable(LPLayout layout, Bitmap bm) {
        this.layout = layout;
        this.bm = bm;
    }

    public void run() {
        // Compares the first positions of the two properties: for
        // "background-color:red;background-image:url(a)" the image index is greater, so the image
        // is applied. With no background-color, indexOf gives -1 and any image wins; with no
        // background-image, -1 is never greater.
        if (layout.cssStyle().cssText != null
                && layout.cssStyle().cssText
                .indexOf("background-image") > layout.cssStyle().cssText
                .indexOf("background-color")) {
            layout.realView_.setBackgroundDrawable(new BitmapDrawable(bm));
        }
    }
}
