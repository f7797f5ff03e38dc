package com.dalvanor.sme;

import static com.dalvanor.sme.Pages.tap;
import static com.dalvanor.sme.Pages.text;
import static com.dalvanor.sme.Pages.widget;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnolia.tools.ui.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Date fields on a page: the year, month and day wheels write the chosen date back for Lua. */
@RunWith(RobolectricTestRunner.class)
public class DateWidgetsTest {

    @Before
    public void start() throws Exception {
        StartApp.launch();
        StartApp.runLooper(200);
    }

    /** The wheels of the date picker in the showing dialog: year, month, day. */
    private static WheelView[] wheels() {
        ViewGroup picker = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        return new WheelView[] {(WheelView) picker.getChildAt(0), (WheelView) picker.getChildAt(1), (WheelView) picker.getChildAt(2)};
    }

    private static ViewGroup find(View v) {
        if (v instanceof WheelView) {
            return (ViewGroup) v.getParent();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ViewGroup found = find(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A slow drag of the finger up by one item: the wheel moves on to the next item. */
    private static void next(WheelView wheel) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
        int step = WheelView.getItemHeight(wheel);
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x, y - step * i / 4f, 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y - step, 0));
        StartApp.runLooper(800);
    }

    @Test
    public void wheelsWriteTheChosenDate() throws Exception {
        Pages.open(".t{font-size:15px;width:200px;height:32px;}",
                "<input type='date' class='t' name='d1' value='2024-01-31'/><br/>"
                + "<input type='gzdate' class='t' name='d2' value='2024-03-15' style=\"-wap-input-format:'date'\" daterule=\"echo('d2')\"/><br/>"
                + "<input type='gzdate' class='t' name='d3' value='2024-3-5'/><br/>"
                + "<input type='gztext' class='t' name='d4' value='2024-03-15' style=\"-wap-input-format:'date'\"/><br/>"
                + "<input type='button' class='t' name='ok' value='确定' onclick=\"echo('d1')\"/>"
                + "<label class='t' name='out'></label>"
                + "<script>function echo(n) local w = document:getElementsByName(n)[1]"
                + " document:getElementsByName('out')[1]:setPropertyByName('text', n .. '=' .. w:getPropertyByName('value')) end</script>");
        TextView d1 = (TextView) widget("d1").realView_;
        assertEquals("2024-01-31", d1.getText().toString());
        tap(d1);
        WheelView[] w = wheels();
        next(w[1]); // February of a leap year: the day wheel has 29 days and goes back to the 1st
        assertEquals(29, w[2].getAdapter().getItemsCount());
        assertEquals("2024-02-01", widget("d1").getPropertyByName("text"));
        next(w[0]); // 2025: February has 28 days
        assertEquals(28, w[2].getAdapter().getItemsCount());
        next(w[2]);
        assertEquals("2025-02-02", widget("d1").getPropertyByName("text"));
        ShadowDialog.getLatestDialog().dismiss();
        tap(widget("ok").realView_);
        assertEquals("d1=20250202", text("out"));
        // the bank's date field changes only when confirmed, then runs its daterule
        TextView d2 = (TextView) widget("d2").realView_;
        tap(d2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        next(wheels()[2]);
        assertEquals("2024-03-15", d2.getText().toString());
        PasswordKeyboardTest.find(dialog.getWindow().getDecorView(), "确认").performClick();
        StartApp.runLooper(200);
        assertEquals("d2=20240316", text("out"));
        // scrolling and then cancelling keeps the confirmed value
        tap(d2);
        next(wheels()[2]);
        PasswordKeyboardTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "取消").performClick();
        StartApp.runLooper(200);
        assertEquals("20240316", widget("d2").getPropertyByName("value"));
        tap(widget("d4").realView_);
        next(wheels()[2]);
        ((ViewGroup) ((ViewGroup) wheels()[2].getParent().getParent()).getChildAt(0)).getChildAt(0).performClick();
        StartApp.runLooper(200);
        assertEquals("2024-03-15", widget("d4").getPropertyByName("value"));
        // a dashed date without zero padding is shown as given
        assertEquals("2024-3-5", ((TextView) widget("d3").realView_).getText().toString());
    }
}
