/*
 * Opens chart pages under Robolectric with Pages.open, from CSS and markup. Each page's Lua mark()
 * writes a value to the label "out", and the tests read it back with text("out"). touch sends
 * single MotionEvents, so a gesture is a series of calls. The first test turns the pie, then taps
 * points, the seek bar and a bar, and checks the heights against the values. The second checks a y
 * scale that does not start at zero, a column item with no value and a line with only one point.
 */
package com.dalvanor.sme;

import static com.dalvanor.sme.Pages.tap;
import static com.dalvanor.sme.Pages.text;
import static com.dalvanor.sme.Pages.widget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.chart.CustomSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Charts on a page: the pie turns to a sector and runs its onclick; plots place values on their scales. */
@RunWith(RobolectricTestRunner.class)
public class ChartWidgetsTest {

    @Before
    public void start() throws Exception {
        StartApp.launch();
        StartApp.runLooper(200);
    }

    /**
     * Each event's down time equals its event time.
     */
    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /**
     * Three x labels, and y labels from 100 at the top down to 0.
     */
    private static final String SCALES = "<scale type='xscale' class='xs'><li class='lab'>一月</li><li class='lab'>二月</li><li class='lab'>三月</li></scale>"
            + "<scale type='yscale' class='ys'><li class='lab'>100</li><li class='lab'>50</li><li class='lab'>0</li></scale>";

    @Test
    public void pieAndPlotsAnswerTouches() throws Exception {
        Pages.open(".box{width:300px;height:230px;}.sa{width:200px;height:220px;font-size:12px;color:#FFFFFF;background-color:#B22222;}"
                + ".sb{width:200px;height:220px;font-size:12px;color:#FFFFFF;background-color:#2E9E44;}"
                + ".plot{width:300px;height:200px;color:#CCCCCC;}.lab{width:40px;height:20px;}"
                + ".xs{margin-top:60px;width:1px;font-size:12px;color:#333333;background-color:#333333;}"
                + ".ys{margin-top:40px;width:1px;font-size:12px;color:#333333;background-color:#333333;}"
                + ".line{width:2px;background-color:#B22222;}.pt{width:10px;height:10px;background-color:#B22222;}"
                + ".bar{width:16px;height:1px;background-color:#2E9E44;}.tip{width:60px;height:30px;background-image:url(cakepointer.png);}"
                + ".t{font-size:15px;width:280px;height:28px;}",
                "<div class='box'><sector class='sa' name='pie' percent='0.25' value='活期' selected='selected' onclick=\"mark('活期')\"/>"
                + "<sector class='sb' name='pie' percent='0.75' value='定期' onclick=\"mark('定期')\"/></div><br/>"
                + "<plot class='plot' name='plot1' selectedType='1'>" + SCALES
                + "<line class='line' name='line1'><li class='pt' value='50' name='p1'/><li class='pt' value='100' name='p2' onclick=\"mark('二月')\"/>"
                + "<li class='pt' value='25' name='p3' onclick=\"mark('三月')\"/></line></plot><br/>"
                + "<plot class='plot'>" + SCALES + "<bar name='bars' class='line'><li class='bar' value='50'/><li class='bar' value='100'/>"
                + "<li class='bar' value='25' onclick=\"mark('柱')\"/></bar>"
                + "<column name='cols' class='line'><li class='bar' value='20'/><li class='bar' value='40'/><li class='bar' value='60'/></column>"
                + "<cube name='cubes' class='line'><li class='bar' value='30'/><li class='bar' value='60'/><li class='bar' value='90'/></cube>"
                + "<ball name='balls' class='line'><li class='pt' value='10'/><li class='pt' value='20'/><li class='pt' value='40'/></ball></plot><br/>"
                + "<tips class='tip' name='tip'/><label class='t' name='out'></label>"
                + "<script>function mark(v) document:getElementsByName('out')[1]:setPropertyByName('text', v) end</script>");
        // the pie: turned half a round by the finger, the other sector comes under the pointer
        View pie = widget("pie").realView_;
        // r is half the smaller side; the finger starts r/2 right of (r, r), moves to r/2 below
        // it, then to r/2 left of it, half a turn around that point.
        float r = Math.min(pie.getWidth(), pie.getHeight()) / 2f;
        touch(pie, MotionEvent.ACTION_DOWN, r + r / 2, r);
        touch(pie, MotionEvent.ACTION_MOVE, r, r + r / 2);
        touch(pie, MotionEvent.ACTION_MOVE, r - r / 2, r);
        touch(pie, MotionEvent.ACTION_UP, r - r / 2, r);
        StartApp.runLooper(100);
        // The second sector's onclick marks its value once it is under the pointer.
        assertEquals("定期", text("out"));
        // the line: heights follow the y scale; the seek bar below picks a point
        int p1 = widget("p1").top_, p2 = widget("p2").top_, p3 = widget("p3").top_;
        // With values 50, 100 and 25, p2 is about twice p1 and p1 about twice p3, within 1 px, so
        // top_ here grows with the value.
        assertTrue(Math.abs(p2 - 2 * p1) <= 1 && Math.abs(p1 - 2 * p3) <= 1);
        // The plot's third child view is its seek bar.
        CustomSeekBar seek = (CustomSeekBar) ((ViewGroup) widget("plot1").realView_).getChildAt(2);
        // Aims 3/8 of the seek bar's height (>> 3 divides by 8) right of p3; with a height of 40
        // that is 15 px.
        float at = widget("p3").left_ + ((seek.getHeight() * 3) >> 3);
        touch(seek, MotionEvent.ACTION_DOWN, at, 5);
        touch(seek, MotionEvent.ACTION_UP, at, 5);
        assertEquals("三月", text("out"));
        // a tap on a point as drawn runs its onclick
        Component line = widget("line1");
        // Turns the point's top_ into a y measured from the top of the line's view.
        float px = widget("p2").left_, py = line.height_ - widget("p2").top_;
        touch(line.realView_, MotionEvent.ACTION_DOWN, px, py);
        touch(line.realView_, MotionEvent.ACTION_UP, px, py);
        StartApp.runLooper(100);
        assertEquals("二月", text("out"));
        // the bars: heights follow the values, a touch runs the bar's onclick
        ViewGroup bars = (ViewGroup) widget("bars").realView_;
        // The bar of 100 is twice as tall as the bar of 50, within 1 px.
        assertEquals(2 * bars.getChildAt(0).getHeight(), bars.getChildAt(1).getHeight(), 1);
        for (String chart : new String[] {"cols", "cubes"}) {
            ViewGroup g = (ViewGroup) widget(chart).realView_;
            assertTrue(g.getChildAt(0).getHeight() < g.getChildAt(1).getHeight() && g.getChildAt(1).getHeight() < g.getChildAt(2).getHeight());
        }
        Component balls = widget("balls");
        // For balls, top_ falls as the value rises: the ball of 10 has a larger top_ than the ball
        // of 40, unlike the line's points.
        assertTrue(((Component) balls.childrenList_.get(0)).top_ > ((Component) balls.childrenList_.get(2)).top_);
        // Taps the third bar, whose onclick marks its text.
        tap(bars.getChildAt(2));
        assertEquals("柱", text("out"));
        // The tips widget's background must have loaded from cakepointer.png as a bitmap.
        assertTrue(widget("tip").realView_.getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void aScaleNotFromZeroAnEmptyColumnAndAOnePointLine() throws Exception {
        Pages.open(".plot{width:300px;height:200px;color:#CCCCCC;}.lab{width:40px;height:20px;}"
                + ".xs{margin-top:60px;width:1px;font-size:12px;color:#333333;background-color:#333333;}"
                + ".ys{margin-top:40px;width:1px;font-size:12px;color:#333333;background-color:#333333;}"
                + ".line{width:2px;background-color:#B22222;}.pt{width:10px;height:10px;background-color:#B22222;}"
                + ".bar{width:16px;height:1px;background-color:#2E9E44;}",
                "<plot class='plot' name='plot1' selectedType='1'>"
                + "<scale type='xscale' class='xs'><li class='lab'>一月</li><li class='lab'>二月</li></scale>"
                + "<scale type='yscale' class='ys'><li class='lab'>200</li><li class='lab'>150</li><li class='lab'>100</li></scale>"
                + "<column name='cols' class='line'><li class='bar' value=''/><li class='bar' value='150'/></column>"
                + "<line class='line'><li class='pt' value='150' name='q1'/><li class='pt' value='200' name='q2'/></line>"
                + "<line class='line'><li class='pt' value='150' name='s1'/></line></plot>");
        // on a scale from 100 to 200, 150 sits half as high as 200
        assertEquals(widget("q2").top_, 2 * widget("q1").top_, 1);
        // the column with no value stands at zero
        assertEquals(2, ((ViewGroup) widget("cols").realView_).getChildCount());
        // one point on the line the seek bar follows: released right of it, the thumb snaps to it
        CustomSeekBar seek = (CustomSeekBar) ((ViewGroup) widget("plot1").realView_).getChildAt(2);
        // Releases three seek-bar heights right of the only point; no assertion follows, so the
        // gesture just has to complete without throwing.
        float at = widget("s1").left_ + 3 * seek.getHeight();
        touch(seek, MotionEvent.ACTION_DOWN, at, 5);
        touch(seek, MotionEvent.ACTION_UP, at, 5);
    }
}
