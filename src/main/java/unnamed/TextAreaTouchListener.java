/*
 * Lets a text area scroll inside a scrolling parent by telling the parent not to intercept touches
 * while the finger is on the area.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.zalnolia.tools.ui.LPTextArea;

/**
 * TextArea触摸监听
 *
 */
public class TextAreaTouchListener implements View.OnTouchListener {
    final LPTextArea.MyLPTextArea area;

    public TextAreaTouchListener(LPTextArea.MyLPTextArea area) {
        this.area = area;

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only touches on the area's own view id are handled; other views are ignored.
        if (v.getId() == LPTextArea.MyLPTextArea.getViewId(area)) {
            v.getParent().requestDisallowInterceptTouchEvent(
                    true);
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                    // On finger up the parent may intercept again, so the outer scroll works after
                    // the gesture.
                    v.getParent().requestDisallowInterceptTouchEvent(
                            false);
                    break;
            }
        }
        // Returns false so the view still gets the event for its own scrolling and cursor
        // handling.
        return false;
    }
}
