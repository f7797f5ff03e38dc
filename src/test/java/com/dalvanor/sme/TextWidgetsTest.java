/*
 * Robolectric tests of the display widgets on a page built by Pages.open from CSS and body HTML
 * after a fresh app launch. The main test checks text, colours and images, taps every link and
 * button, and reads back the out label their Lua onclick handlers write. It then swipes the
 * carousel. The dots helper renders a carousel's indicator strip into a bitmap and compares its
 * pixels with the lit and grey spot images, so the second test can check that each carousel draws
 * its own indicators.
 */
package com.dalvanor.sme;

import static com.dalvanor.sme.Pages.tap;
import static com.dalvanor.sme.Pages.text;
import static com.dalvanor.sme.Pages.widget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Labels, html text, images, the carousel and buttons on a page the program loads. */
@RunWith(RobolectricTestRunner.class)
public class TextWidgetsTest {

    @Before
    public void start() throws Exception {
        StartApp.launch();
        StartApp.runLooper(200);
    }

    @Test
    public void labelsImagesAndButtonsRunLua() throws Exception {
        // The red and blue divs set only a colour, and their labels are expected to take that
        // colour as their own.
        Pages.open(".t{font-size:15px;width:300px;height:28px;}.adv{height:120px;}"
                + ".back{background-image:url(back_button.png);width:80px;height:32px;}"
                + ".argb{font-size:15px;width:300px;height:28px;color:#FF336699;}"
                + ".red{width:300px;height:30px;color:#FFFF0000;}.blue{width:300px;height:30px;color:#FF0000FF;}",
                "<label class='t' name='lab'>普通文字</label><br/>"
                + "<div class='red'><label class='t' name='inred'>红</label></div><br/>"
                + "<div class='blue'><label class='t' name='inblue'>蓝</label></div><br/>"
                + "<label class='argb' name='argb'>不透明颜色</label><br/>"
                + "<label type='gz' class='t' name='gzlab' br='true'>第一行^第二行~完</label><br/>"
                + "<label type='gz' name='plain'>无样式</label><br/>"
                + "<a class='t' name='link' onclick=\"mark('link')\">链接</a><br/>"
                + "<a type='gz' class='t' name='gzlink' onclick=\"mark('gzlink')\">广发链接</a><br/>"
                + "<img name='pic' src='local:icon.png'/><img type='gz' name='gzpic' src='local:icon.png'/><br/>"
                + "<adv name='adv' src='local:icon.png;local:icon1.png' url='a;b' class='adv'/><br/>"
                + "<input type='button' class='t' name='btn' value='确定' onclick=\"mark('btn')\"/>"
                + "<input type='gzbutton' class='back' name='gzbtn' value='提交' onclick=\"mark('gzbtn')\"/>"
                + "<label class='t' name='out'></label>"
                + "<script>function mark(v) document:getElementsByName('out')[1]:setPropertyByName('text', v) end</script>");
        assertEquals("普通文字", ((android.widget.TextView) widget("lab").realView_).getText().toString());
        // an eight-digit colour keeps its opaque alpha
        assertEquals(0xFF336699, ((android.widget.TextView) widget("argb").realView_).getCurrentTextColor());
        // a label takes the colour of its own parent, not of the first parent of its class
        assertEquals(0xFFFF0000, ((android.widget.TextView) widget("inred").realView_).getCurrentTextColor());
        assertEquals(0xFF0000FF, ((android.widget.TextView) widget("inblue").realView_).getCurrentTextColor());
        // In a bank label, '^' becomes a line break and '~' becomes a space.
        assertEquals("第一行\n第二行 完", ((android.widget.TextView) widget("gzlab").realView_).getText().toString());
        // a bank label without any style is laid out too
        assertTrue(widget("plain").realView_.getHeight() > 0);
        // Both image kinds show their picture as the view's background, not as content.
        assertTrue(widget("pic").realView_.getBackground() instanceof BitmapDrawable);
        assertTrue(widget("gzpic").realView_.getBackground() instanceof BitmapDrawable);
        // Each tap runs mark with the widget's own name, so out names the last widget tapped.
        for (String name : new String[] {"link", "gzlink", "btn", "gzbtn"}) {
            tap(widget(name).realView_);
            assertEquals(name, text("out"));
        }
        // a swipe to the left turns the carousel to its second slide
        View adv = widget("adv").realView_;
        // The carousel's first child is a container whose first child is the flipper and whose
        // second child is the dot strip.
        ViewFlipper flipper = (ViewFlipper) ((android.view.ViewGroup) ((android.view.ViewGroup) adv).getChildAt(0)).getChildAt(0);
        // One slide for each entry in the semicolon-separated src list.
        assertEquals(2, flipper.getChildCount());
        long t = SystemClock.uptimeMillis();
        // A single 100 px move to the left, with no UP, is enough to show slide index 1.
        adv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 80, 0));
        adv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 80, 0));
        assertEquals(1, flipper.getDisplayedChild());
    }

    /** The dots a carousel's strip draws along their middle row: 'o' lit, '.' unlit. */
    private static String dots(View adv) {
        // The indicator strip is the container's second child.
        View strip = ((ViewGroup) ((ViewGroup) adv).getChildAt(0)).getChildAt(1);
        // Both spot images are decoded so their centre pixels give the exact lit and unlit colours
        // to look for.
        Bitmap lit = BitmapFactory.decodeResource(strip.getResources(), R.drawable.lightspot);
        Bitmap gray = BitmapFactory.decodeResource(strip.getResources(), R.drawable.grayspot);
        // The strip is drawn into an ARGB bitmap of its own size so its pixels can be read.
        Bitmap b = Bitmap.createBitmap(strip.getWidth(), strip.getHeight(), Bitmap.Config.ARGB_8888);
        strip.draw(new Canvas(b));
        int cx = lit.getWidth() / 2, cy = lit.getHeight() / 2;
        StringBuilder s = new StringBuilder();
        char last = ' ';
        for (int x = 0; x < b.getWidth(); x++) {
            // Samples the row 2 pixels below the spot's centre height, across the whole width.
            int p = b.getPixel(x, 2 + cy);
            char c = p == lit.getPixel(cx, cy) ? 'o' : p == gray.getPixel(cx, cy) ? '.' : ' ';
            // A character is added only where a lit or grey run starts, so each dot counts once.
            // Pixels matching neither colour reset last, which keeps two same-coloured dots apart.
            // For example, a row reading "  ooo  ...  " gives "o.".
            if (c != last && c != ' ') {
                s.append(c);
            }
            last = c;
        }
        return s.toString();
    }

    @Test
    public void twoCarouselsEachDrawTheirOwnDots() throws Exception {
        Pages.open(".adv{height:120px;}",
                "<adv name='adv2' src='local:icon.png;local:icon1.png' url='a;b' class='adv'/><br/>"
                + "<adv name='adv3' src='local:icon.png;local:icon1.png;local:icon.png' url='a;b;c' class='adv'/>");
        // The first dot is lit, and each carousel has as many dots as it has slides.
        assertEquals("o.", dots(widget("adv2").realView_));
        assertEquals("o..", dots(widget("adv3").realView_));
    }
}
