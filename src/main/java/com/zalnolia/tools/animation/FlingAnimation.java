/*
 * Drives a decelerating scroll frame by frame and reports each step to a listener as a position
 * delta. startFling starts the Scroller from (0, 0) and posts this Runnable to the view. Each run
 * reports the movement since the previous frame and reposts itself while the scroller is still
 * moving. When the scroll stops, repeatCount decides whether another round is scheduled after a
 * delay or the listener is told it is finished.
 */
package com.zalnolia.tools.animation;

import android.content.Context;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import unnamed.FlingStartTask;

public class FlingAnimation implements Runnable {
    public interface FlingListener {

        /**
         * 移动画面里面的所有内容
         * 
         * @param view
         * @param x
         * @param y
         */
        public void offset(View view, int x, int y);

        /**
         * Called when the fling and all its repeats are done.
         */
        public void finish();
    }

    private Context context;
    private View view;

    private Scroller scroller;

    private int duration;

    /**
     * Scroller position at the previous frame; deltas sent to the listener are measured from it.
     * It is reset to 0 whenever a round starts from the origin.
     */
    private int lastX;
    private int lastY;

    private int repeatCount;

    private FlingListener listener;

    public FlingAnimation(Context context) {
        super();
        this.context = null;
        this.view = null;
        this.scroller = null;
        this.duration = 0;
        this.lastX = 0;
        this.lastY = 0;
        this.repeatCount = 0;
        this.listener = null;

        this.context = context;
        this.scroller = new Scroller(context, new DecelerateInterpolator());
    }

    public static int getDuration(FlingAnimation fa) {
        return fa.duration;
    }

    public static Context getContext(FlingAnimation fa) {
        return fa.context;
    }

    public static Scroller getScroller(FlingAnimation fa) {
        return fa.scroller;
    }

    public static View getView(FlingAnimation fa) {
        return fa.view;
    }

    public static void setScroller(FlingAnimation fa, Scroller scroller) {
        fa.scroller = scroller;
    }

    private void finishFling() {
        view.setHorizontalScrollBarEnabled(true);
        listener.finish();
        return;
    }

    @Override
    public void run() {
        Scroller scroller = this.getScroller(this);
        int x = scroller.getCurrX();
        int y = scroller.getCurrY();

        // The position is read before computeScrollOffset advances it, so each call reports the
        // movement computed on the previous frame.
        listener.offset(view, x - lastX, y - lastY);

        if (scroller.computeScrollOffset()) {
            lastX = x;
            lastY = y;
            view.invalidate();
            view.post(this);
        } else {
            // repeatCount is decremented each time a round ends; a count of 1 gives one extra
            // round, then finishFling. Before the next round the view is shifted back by the full
            // distance, and FlingStartTask is posted 50 ms later with this animation and the
            // reached x and y.
            if (--repeatCount >= 0) {

                // continuous.
                lastX = 0;
                lastY = 0;
                listener.offset(view, -x, -y);

                view.postDelayed(new FlingStartTask(this, x, y), 50);
            } else {
                finishFling();
            }
        }
    }

    public void setRepeatCount(int count) {
        this.repeatCount = count;
    }

    /**
     * Must be called before the first run, because run and finishFling use the view and listener
     * set here.
     */
    public void startFling(View startV, int sx, int sy, int duration, FlingListener l) {
        this.view = startV;
        this.duration = duration;
        this.listener = l;

        this.lastX = 0;
        this.lastY = 0;

        this.getScroller(this).startScroll(0, 0, sx, sy, duration);
        this.view.invalidate();
        this.view.post(this);

        // not allow to scroll if in Fling process.
        this.view.setHorizontalScrollBarEnabled(false);

        return;
    }
}
