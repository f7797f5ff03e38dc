/*
 * Listens to the day wheel and writes the chosen day back into the date field when scrolling
 * stops.
 */
package unnamed;

import com.zalnolia.tools.ui.LPDateFieldView;
import com.zalnolia.tools.ui.OnWheelScrollListener;
import com.zalnolia.tools.ui.WheelView;

/**
 * 日期的选择监听器
 *
 */
public class DayWheelListener implements OnWheelScrollListener {
    final LPDateFieldView dateField;

    public DayWheelListener(LPDateFieldView dateField) {
        this.dateField = dateField;
    }

    @Override
    public void onScrollingStarted(WheelView wheel) {
    }

    @Override
    public void onScrollingFinished(WheelView wheel) {
        // Wheel items are zero-based, so item 0 becomes day 1.
        LPDateFieldView.setDay(dateField, wheel.getCurrentItem() + 1);
        // Called after the day is stored, so the field can show the updated date.
        dateField.setDate();
    }
}
