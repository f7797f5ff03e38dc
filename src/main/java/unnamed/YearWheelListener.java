/*
 * Listens to the year wheel and updates the date field when scrolling stops, then refreshes the
 * day range for the new year.
 */
package unnamed;

import com.zalnolia.tools.ui.LPDateFieldView;
import com.zalnolia.tools.ui.OnWheelScrollListener;
import com.zalnolia.tools.ui.WheelView;

/**
 * 年份的选择监听器
 *
 */
public class YearWheelListener implements OnWheelScrollListener {
    final LPDateFieldView dateField;

    public YearWheelListener(LPDateFieldView dateField) {
        this.dateField = dateField;
    }

    @Override
    public void onScrollingStarted(WheelView wheel) {
    }

    @Override
    public void onScrollingFinished(WheelView wheel) {
        // The year becomes the zero-based wheel index plus one, e.g. item 0 gives year 1.
        LPDateFieldView.setYear(dateField, wheel.getCurrentItem() + 1);
        dateField.setDate();
        // Recomputes the number of days from getDaysOfMonth for the new year and the current
        // month, then passes it to resetDate.
        dateField.resetDate(LPDateFieldView.getDaysOfMonth(dateField, LPDateFieldView.getYear(dateField),
                LPDateFieldView.getMonth(dateField)));
    }
}
