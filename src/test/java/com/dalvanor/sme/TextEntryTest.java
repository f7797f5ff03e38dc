/*
 * Robolectric tests of a page's text fields and areas, each built by Pages.open from CSS and body
 * HTML after a fresh app launch. Typed text is appended straight into each EditText's Editable.
 * The page's Lua echo function then writes "name=value" into the out label, which the tests read
 * to check max length and onchange handling. PathFills is a canvas shadow that records every fill
 * colour in a static list, so a test can find the colour a bordered area painted last. drag sends
 * a scripted vertical touch gesture to check that the contact area scrolls.
 */
package com.dalvanor.sme;

import static com.dalvanor.sme.Pages.tap;
import static com.dalvanor.sme.Pages.text;
import static com.dalvanor.sme.Pages.widget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.ArrayList;
import java.util.List;

/** Text fields and areas: hint, max length, typing back to the page's Lua, the soft keyboard. */
@RunWith(RobolectricTestRunner.class)
public class TextEntryTest {

    @Before
    public void start() throws Exception {
        StartApp.launch();
        StartApp.runLooper(200);
    }

    @Test
    public void typedTextReachesLua() throws Exception {
        // Each area type gets its own hold hint and maxleng. echo copies the named widget's value
        // into the out label, and the button echoes ev and then ge.
        Pages.open(".t{font-size:15px;width:300px;height:32px;}.a{font-size:15px;width:300px;height:60px;}",
                "<input type='text' class='t' name='tf' hold='户名' maxleng='6' onchange=\"echo('tf')\"/><br/>"
                + "<textarea class='a' name='ta' hold='备注' maxleng='8' onchange=\"echo('ta')\"></textarea><br/>"
                + "<textarea type='gz' class='a' name='gzta' hold='第一行^第二行' border='0'></textarea><br/>"
                + "<textarea type='contact' class='a' name='ev' hold='收件人' maxleng='5'></textarea><br/>"
                + "<textarea type='gzedit' class='a' name='ge' hold='留言' maxleng='4'></textarea><br/>"
                + "<input type='button' class='t' name='ok' value='确定' onclick=\"echo('ev') echo('ge')\"/>"
                + "<label class='t' name='out'></label>"
                + "<script>function echo(n) local w = document:getElementsByName(n)[1]"
                + " document:getElementsByName('out')[1]:setPropertyByName('text', n .. '=' .. w:getPropertyByName('value')) end</script>");
        EditText tf = (EditText) widget("tf").realView_;
        assertEquals("户名", tf.getHint().toString());
        // Eight digits into a six-character field keep only "123456", and onchange passes that cut
        // value to Lua.
        tf.getText().append("12345678");
        assertEquals("tf=123456", text("out"));
        EditText ta = (EditText) widget("ta").realView_;
        assertEquals("备注", ta.getHint().toString());
        // Ten characters into an eight-character area keep the first eight.
        ta.getText().append("备注超过八个字的文字");
        assertEquals("ta=备注超过八个字的", text("out"));
        // For the bank area the hold text becomes its content, with '^' turned into a line break,
        // instead of being a hint.
        assertEquals("第一行\n第二行", ((EditText) widget("gzta").realView_).getText().toString());
        EditText ev = (EditText) widget("ev").realView_;
        EditText ge = (EditText) widget("ge").realView_;
        assertEquals("收件人", ev.getHint().toString());
        assertEquals("留言", ge.getHint().toString());
        // ev is cut to 5 characters and ge to 4. The button echoes ev first, so out ends up
        // showing only ge, and ev's value is checked directly.
        ev.getText().append("abcdefg");
        ge.getText().append("abcdefg");
        tap(widget("ok").realView_);
        assertEquals("ge=abcd", text("out"));
        assertEquals("abcde", widget("ev").getPropertyByName("value"));
        // a tap inside the contact area, away from its clear icon, keeps what was typed
        tap(ev);
        assertEquals("abcde", ev.getText().toString());
        // a tap on a field brings up the soft keyboard, a button takes it away
        InputMethodManager imm = (InputMethodManager) tf.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        tap(tf);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        tap(widget("ok").realView_);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    /** Robolectric's canvas, noting the colour of each path it fills (it draws no pixels for paths). */
    @Implements(Canvas.class)
    public static class PathFills extends ShadowLegacyCanvas {
        /**
         * Shared by every test in the JVM and never cleared, so a test should read only the
         * entries it just caused, such as the last one.
         */
        static final List<Integer> COLOURS = new ArrayList<>();

        @Implementation
        @Override
        protected void drawPath(Path path, Paint paint) {
            // Only filled paths are recorded; stroked ones, such as a border, are skipped.
            if (paint.getStyle() == Paint.Style.FILL) {
                COLOURS.add(paint.getColor());
            }
            // The normal shadow behaviour is kept for everything else.
            super.drawPath(path, paint);
        }
    }

    @Test
    @Config(shadows = PathFills.class)
    public void aBorderedAreaShowsItsBackgroundColour() throws Exception {
        Pages.open(".a{font-size:15px;width:300px;height:60px;background-color:#2E9E44;}",
                "<textarea class='a' name='ta' border='1'></textarea>");
        // the last background drawn is filled with the class's colour, not white
        assertEquals(0xFF2E9E44, (int) PathFills.COLOURS.get(PathFills.COLOURS.size() - 1));
    }

    private static void drag(View v, float y0, float y1) {
        // Sends one DOWN at y0, five MOVE events 20 ms apart at evenly spaced heights, then an UP
        // at 200 ms, all at x 50. For y0 50 and y1 20, the moves land at 44, 38, 32, 26 and 20.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y0, 0));
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 50, y0 + (y1 - y0) * i / 5, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, y1, 0));
    }

    @Test
    public void aDragScrollsTheContactArea() throws Exception {
        Pages.open(".a{font-size:15px;width:300px;height:60px;}", "<textarea type='contact' class='a' name='ev'></textarea>");
        EditText ev = (EditText) widget("ev").realView_;
        // Twenty lines are far taller than the 60 px area, so there is room to scroll; the looper
        // run lets layout catch up first.
        ev.setText("a line\n".repeat(20));
        StartApp.runLooper(100);
        // a drag up by 30 px scrolls the text by at least as much, and a second drag goes on from there
        drag(ev, 50, 20);
        int first = ev.getScrollY();
        assertTrue("scrolled to " + first, first >= 30);
        drag(ev, 50, 20);
        assertTrue("scrolled to " + ev.getScrollY(), ev.getScrollY() >= first + 30);
    }
}
