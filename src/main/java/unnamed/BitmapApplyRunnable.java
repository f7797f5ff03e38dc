/*
 * UI-thread step posted by BitmapLoadTask: it wraps the component's already-assigned unFocusImg_
 * bitmap in a drawable, makes it the background and requests a redraw.
 */
package unnamed;

import android.graphics.drawable.BitmapDrawable;

import com.zalnolia.tools.ui.Component;

class BitmapApplyRunnable implements Runnable {

    final BitmapLoadTask task;
    private final Component component;

    BitmapApplyRunnable(BitmapLoadTask bitmapLoadTask, Component component) {
        this.task = bitmapLoadTask;
        this.component = component;
    }

    public void run() {
        component.setBackgroundDrawable(new BitmapDrawable(component.unFocusImg_));
        component.postInvalidate();
    }
}
