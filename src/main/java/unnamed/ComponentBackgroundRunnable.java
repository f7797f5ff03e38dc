/*
 * Runs on the UI thread after ReadFileTask has decoded a file into the component's unFocusImg_,
 * and makes that bitmap the component's background.
 */
package unnamed;

import android.graphics.drawable.BitmapDrawable;

import com.zalnolia.tools.ui.Component;

/**
 * 根据读取出来的文件background弄成BitmapDrawable填充进对应组件的内部类
 * @see {@link ReadFileTask}
 *
 */
class ComponentBackgroundRunnable implements Runnable {
    final ReadFileTask task;
    private final Component component;

    ComponentBackgroundRunnable(ReadFileTask task, Component component) {
        this.task = task;
        this.component = component;
    }

    public void run() {
        component.setBackgroundDrawable(new BitmapDrawable(
                component.unFocusImg_));
        // Requests a redraw so the new background shows without waiting for another layout pass.
        component.postInvalidate();
    }
}
