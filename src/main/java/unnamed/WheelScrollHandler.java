/*
 * Handler that drives a WheelView scroll animation one message at a time: each message advances
 * the scroller, scrolls the wheel by the change since the last Y, and sends itself again until the
 * scroller finishes. When finished, message 0 justifies the wheel and any other message ends
 * scrolling.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.zalnolia.tools.ui.WheelView;

public class WheelScrollHandler extends Handler {

    final WheelView wheelView;


    public WheelScrollHandler(WheelView wheelView) {
        this.wheelView = wheelView;
    }

    public void handleMessage(Message msg) {
        WheelView.getScroller(wheelView).computeScrollOffset();
        int currY = WheelView.getScroller(wheelView).getCurrY();
        // Example: last Y 300 and current Y 280 give a delta of 20, so the wheel scrolls by 20.
        int delta = WheelView.getLastScrollY(wheelView) - currY;
        WheelView.setLastScrollY(wheelView, currY);
        if (delta != 0) {
            WheelView.doScroll(wheelView, delta);
        }
        // Being within one pixel of the final Y counts as done, so rounding cannot keep the
        // message loop alive.
        if (Math.abs(currY - WheelView.getScroller(wheelView).getFinalY()) < 1) {
            WheelView.getScroller(wheelView).getFinalY();
            WheelView.getScroller(wheelView).forceFinished(true);
        }
        if (!WheelView.getScroller(wheelView).isFinished()) {
            WheelView.getAnimationHandler(wheelView).sendEmptyMessage(msg.what);
        } else if (msg.what == 0) {
            WheelView.justify(wheelView);
        } else {
            wheelView.finishScrolling();
        }
    }
}
