/*
 * Gesture listener that turns touches on a WheelView into scroller work: a drag scrolls directly,
 * a fling starts the scroller and sends message 0 to the wheel's handler, and a down during
 * scrolling stops both.
 */
package unnamed;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.zalnolia.tools.ui.WheelView;

public class WheelViewGestureListener extends GestureDetector.SimpleOnGestureListener {

    final WheelView wheelView;


    public WheelViewGestureListener(WheelView wheelView) {
        this.wheelView = wheelView;
    }

    public boolean onDown(MotionEvent e) {
        if (WheelView.isScrolling(wheelView)) {
            WheelView.getScroller(wheelView).forceFinished(true);
            // Pending handler messages are cleared as well, so no queued step runs after the stop.
            WheelView.clearMessages(wheelView);
            return true;
        }
        return false;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The fling starts from the absolute Y; for example, item 3 with height 40 and offset 5
        // gives 125.
        WheelView.setLastScrollY(wheelView, WheelView.getCurrentItem(wheelView) * WheelView.getItemHeight(wheelView) + WheelView.getScrollingOffset(wheelView));
        // A cyclic wheel gets a nearly unbounded range; otherwise Y runs from 0 to items times
        // height, so 10 items of 40 give 0 to 400.
        int maxY = wheelView.isCyclic ? Integer.MAX_VALUE : WheelView.getAdapter(wheelView).getItemsCount() * WheelView.getItemHeight(wheelView);
        int minY = wheelView.isCyclic ? -maxY : 0;
        // The vertical velocity is negated and halved; for example, -800 px/s becomes 400.
        WheelView.getScroller(wheelView).fling(0, WheelView.getLastScrollY(wheelView), 0, (int) -velocityY / 2, 0, 0, minY, maxY);
        WheelView.setNextMessage(wheelView, 0);
        return true;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        WheelView.startScrolling(wheelView);
        // distanceY is the finger's last movement reversed, so negating it scrolls the wheel with
        // the finger.
        WheelView.doScroll(wheelView, (int) (-distanceY));
        return true;
    }

    public boolean onSingleTapConfirmed(MotionEvent e) {
        return super.onSingleTapConfirmed(e);
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return super.onSingleTapUp(e);
    }
}
