/*
 * Checks that choice widgets on a page report what the user picked, driving them through their
 * real views and host dialogs. Each test opens a page with `Pages.open`, taps or drags the
 * widgets, and reads the result back. Some results come from widget properties. Others come from
 * the `out` label, which the shared `ECHO` script fills on an `onclick`. The wheel drag, select
 * dialogs and switch groups each need the looper run after an event before their state can be
 * asserted.
 */
package com.dalvanor.sme;

import static com.dalvanor.sme.Pages.tap;
import static com.dalvanor.sme.Pages.text;
import static com.dalvanor.sme.Pages.widget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.zalnolia.specialwidget.Select;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.WheelView;
import com.zalnolia.tools.ui.LPSwitch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Choices on a page: selects and the wheel picker, radios, check boxes, switches and segments. */
@RunWith(RobolectricTestRunner.class)
public class ChoiceWidgetsTest {

    @Before
    public void start() throws Exception {
        // A fresh launch before each test; running the looper for 200 ms lets work queued by the
        // launch run before a page is opened.
        StartApp.launch();
        StartApp.runLooper(200);
    }

    /**
     * Page snippet appended to each test page: `echo(n)` takes the first element named `n` and
     * writes "n=value" into the label `out`, so a tap's effect shows up as a string such as
     * "acct=02".
     */
    private static final String ECHO = "<label class='t' name='out'></label>"
            + "<script>function echo(n) local w = document:getElementsByName(n)[1]"
            + " document:getElementsByName('out')[1]:setPropertyByName('text', n .. '=' .. w:getPropertyByName('value')) end</script>";

    @Test
    public void selectsAndTheWheelPickerGiveTheChosenValue() throws Exception {
        // Province to city table for the double wheel. Each city maps a province code to a city
        // code, for example 广东 → 广州 → {"44":"4401"}, and the chosen value is later built from
        // these codes.
        String cities = "[{\"广东\":[{\"广州\":{\"44\":\"4401\"}},{\"深圳\":{\"44\":\"4403\"}}]},"
                + "{\"北京\":[{\"北京\":{\"11\":\"1101\"}}]}]";
        Pages.open(".t{font-size:15px;width:200px;height:32px;}",
                "<select class='t' name='acct'><option value='01'>活期</option>"
                + "<option value='02' onclick=\"echo('acct')\">定期</option></select><br/>"
                + "<select type='gz' class='t' name='term'><option type='gz' value='3'>三个月</option>"
                + "<option type='gz' value='6' onclick=\"echo('term')\">六个月</option></select><br/>"
                + "<select type='double' class='t' name='area' accessory='wheel_select://json' target='1'"
                + " pickerinfo='[{\"广东\":[{\"广州\":{\"vin\":\"1\"}}]},{\"北京\":[{\"北京\":{\"vin\":\"2\"}}]}]'>"
                + "<option type='gz' value='广东_广州'>广州</option><option type='gz' value='北京_北京' selected='true'>北京</option></select><br/>"
                + "<select type='double' class='t' name='city' accessory='wheel_select://json' target='2' pickerinfo='" + cities + "'>"
                + "<option type='gz' value='广东_44:广州_4401'>广州</option></select><br/>"
                + "<input type='button' class='t' name='ok' value='确定' onclick=\"echo('city')\"/>" + ECHO);
        // LPSelect: a list dialog, confirmed
        assertEquals("活期", widget("acct").getPropertyByName("text"));
        // Tapping the plain select opens a list dialog; row 1 is the second option (value 02), and
        // only the positive button commits it and fires its `onclick`.
        tap(widget("acct").realView_);
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = list.findViewById(R.id.ListView01);
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirm is handled through the looper, so the echoed text is read only after 100 ms
        // of it.
        StartApp.runLooper(100);
        assertEquals("acct=02", text("out"));
        // Select: a bottom list of options
        tap(widget("term").realView_);
        // The `gz` select shows its options as child components; tapping the second child picks
        // value 6 directly, with no confirm step, and updates both the echoed value and the shown
        // text.
        tap(((Component) widget("term").childrenList_.get(1)).realView_);
        assertEquals("term=6", text("out"));
        assertEquals("六个月", ((Select) widget("term")).text_);
        // a target 1 select keeps the value of its selected option
        assertEquals("北京_北京", widget("area").getPropertyByName("value"));
        assertEquals("北京", ((Select) widget("area")).text_);
        tap(widget("area").realView_);
        assertTrue(((Select) widget("area")).wideTypePicker.isShown());
        // The picker dialog lives on the shared `EMPView.mid_`, so it is dismissed here before the
        // next select opens its own.
        EMPView.mid_.pickerDialog.dismiss();
        // Select type double: province and city wheels, the province turned by a drag
        Select city = (Select) widget("city");
        tap(city.realView_);
        AlertDialog picker = EMPView.mid_.pickerDialog;
        assertTrue(picker.isShowing());
        View wheel = city.wideTypePicker;
        // A slow upward drag of one item height: down at the centre, four moves of a quarter item
        // each 100 ms apart, then up one full item higher at 1000 ms. The 800 ms looper run lets
        // the wheel settle on the next item.
        long t = SystemClock.uptimeMillis();
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
        int step = WheelView.getItemHeight(city.wideTypePicker);
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x, y - step * i / 4f, 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y - step, 0));
        StartApp.runLooper(800);
        // The province wheel moved from index 0 (广东) to 1 (北京), and the city wheel was refilled so
        // its first entry is 北京.
        assertEquals(1, city.wideTypePicker.getCurrentItem());
        assertEquals("北京", city.thinTypePicker.getAdapter().getItem(0));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.runLooper(100);
        tap(widget("ok").realView_);
        // The committed value joins province and code, then city and code: 北京 with "11" and 北京
        // with "1101" give 北京_11:北京_1101.
        assertEquals("city=北京_11:北京_1101", text("out"));
    }

    @Test
    public void radiosBoxesSwitchesAndSegmentsGiveTheirState() throws Exception {
        Pages.open(".t{font-size:15px;width:200px;height:32px;}.s{width:160px;height:32px;}",
                "<input type='radio' class='t' name='sex' value='m' checked='checked'>男</input>"
                + "<input type='radio' class='t' name='sex' value='f' onclick=\"echo('sex')\">女</input><br/>"
                + "<input type='checkbox' class='t' name='agree' value='yes' onclick=\"echo('agree')\">同意</input><br/>"
                + "<switch class='s' name='push' value='on' checked='checked' onclick=\"echo('push')\"/>"
                + "<switch class='s' name='push' value='off' onclick=\"echo('push')\"/><br/>"
                + "<switch type='group' class='s' name='sms' value='1' checked='checked'/>"
                + "<switch type='group' class='s' name='sms' value='0' onclick=\"echo('sms')\"/><br/>"
                + "<segment class='s' name='period' value='d' checked='checked'>日</segment>"
                + "<segment class='s' name='period' value='m' onclick=\"echo('period')\">月</segment><br/>" + ECHO);
        tap(widget("sex").realView_);
        assertEquals("sex=f", text("out"));
        tap(widget("agree").realView_);
        assertEquals("true", widget("agree").getPropertyByName("checked"));
        tap(widget("push").realView_);
        assertEquals("push=off", text("out"));
        assertEquals("false", widget("push").getPropertyByName("checked"));
        LPSwitch sms = (LPSwitch) widget("sms");
        tap(sms.realView_);
        assertTrue(((CompoundButton) sms.realView_).isChecked());
        // Switches of `type='group'` with one name act as one choice: once the tapped one is
        // checked, the first option of the group is no longer checked.
        assertFalse(((CompoundButton) ((LPSwitch) sms.options.get(0)).realView_).isChecked());
        tap(widget("period").realView_);
        assertEquals("period=m", text("out"));
    }

    @Test
    public void aSwitchWithoutNameIsLaidOutInItsRow() throws Exception {
        Pages.open(".s{width:120px;height:32px;}",
                "<label class='s' name='b'>b</label><switch type='group' class='s' value='on'/>");
        // The switch has no name to look it up by, so the loop keeps the last `LPSwitch` in the
        // global widget array, which is this page's only switch.
        LPSwitch unnamed = null;
        for (Object c : Component.VWIDGETARRAY) {
            unnamed = c instanceof LPSwitch ? (LPSwitch) c : unnamed;
        }
        // Both fit in one row (120 px each), so the switch must start at or right of the label's
        // right edge rather than wrap below it.
        assertTrue(unnamed.realView_.getLeft() >= widget("b").realView_.getRight());
    }
}
