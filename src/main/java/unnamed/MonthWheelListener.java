/*
 * Listens to the month wheel and updates the date field when scrolling stops, then refreshes the
 * day range for the new month.
 */
package unnamed;

import com.zalnolia.tools.ui.LPDateFieldView;
import com.zalnolia.tools.ui.OnWheelScrollListener;
import com.zalnolia.tools.ui.WheelView;

/**
 * 月份的选择监听器
 *
 */
public class MonthWheelListener implements OnWheelScrollListener {
    final LPDateFieldView dateField;

    public MonthWheelListener(LPDateFieldView dateField) {
        this.dateField = dateField;
    }

    @Override
    public void onScrollingStarted(WheelView wheel) {
    }

    @Override
    public void onScrollingFinished(WheelView wheel) {
        // Zero-based item 0 becomes month 1.
        LPDateFieldView.setMonth(dateField, wheel.getCurrentItem() + 1);
        dateField.setDate();
        // Recomputes the number of days from getDaysOfMonth for the current year and the new
        // month, then passes it to resetDate.
        dateField.resetDate(LPDateFieldView.getDaysOfMonth(dateField, LPDateFieldView.getYear(dateField),
                LPDateFieldView.getMonth(dateField)));
    }

}
