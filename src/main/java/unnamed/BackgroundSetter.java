/*
 * Runs on the UI thread after ImageLoadTask has stored the decoded bitmap in the item's
 * unFocusImg_, and makes that bitmap the item's background.
 */
package unnamed;

import android.graphics.drawable.BitmapDrawable;

/**
 * 在主线程中将加载到的图片设为背景
 * @see {@link ImageLoadTask}
 *
 */
class BackgroundSetter implements Runnable {
    final ImageLoadTask task;

    BackgroundSetter(ImageLoadTask task) {
        this.task = task;
    }

    public void run() {
        task.item.realView_
                .setBackgroundDrawable(new BitmapDrawable(task.item.unFocusImg_));
    }
}
