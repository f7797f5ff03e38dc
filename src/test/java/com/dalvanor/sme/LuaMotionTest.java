/*
 * Runs page scripts that use timers, animations, transitions and gestures, and checks what they do
 * to the Android views and to the script's output. Each test starts the app with StartApp.launch
 * and loads markup and a script with open. It then advances the main looper, through
 * StartApp.runLooper or the shadow looper's idleFor, so timed callbacks fire. Assertions compare
 * out(), which holds the comma-joined arguments of the latest Lua out call, or inspect the
 * realView_ behind a named widget. The touch and touch2 helpers build MotionEvents and hand them
 * straight to a view's dispatchTouchEvent.
 */
package com.dalvanor.sme;

import static com.dalvanor.sme.LuaPage.open;
import static com.dalvanor.sme.LuaPage.out;
import static com.dalvanor.sme.LuaPage.run;
import static com.dalvanor.sme.LuaPage.widget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.zalnolia.tools.animation.EmpAnimation;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** timer, animation, transition and gesture from page scripts. */
@RunWith(RobolectricTestRunner.class)
public class LuaMotionTest {
    /**
     * Tests prepend their own style blocks to this markup. The classes 'a' and 'box' are what
     * those styles size and place, and the names are what widget() and getElementsByName look up.
     */
    private static final String PAGE = "<label name='a' class='a'>甲</label><div name='box' class='box'></div>";

    @Test
    public void timer() throws Exception {
        StartApp.launch();
        // A one-shot 50 ms timer. The 300 ms of looper time that follows could fit about six
        // ticks, so one == 1 proves that false means the timer does not repeat.
        open("", "one = 0 timer:startTimer(0.05, false, function() one = one + 1 end)");
        StartApp.runLooper(300);
        // The first call passes a table where the other calls pass a function, and the script must
        // carry on past it. h keeps the handle of a 50 ms repeating timer so that it can be
        // stopped later.
        run("n = 0 timer:startTimer(0.05, false, {}) h = timer:startTimer(0.05, true, function() n = n + 1 end)");
        StartApp.runLooper(400);
        // stopTimer(nil) must be a harmless no-op. stopped records n at the moment of stopping, so
        // n == stopped afterwards proves that no tick ran after the stop. The 5 s timer cannot
        // fire within the next 300 ms, so late must still be nil.
        run("timer:stopTimer(h) timer:stopTimer(nil) stopped = n timer:startTimer(5, false, function() late = 1 end)");
        StartApp.runLooper(300);
        // n > 3 follows from 400 ms of 50 ms ticks, which gives about eight increments.
        run("out(one, n == stopped, n > 3, late == nil)");
        assertEquals("1,true,true,true", out());
    }

    @Test
    public void animation() throws Exception {
        StartApp.launch();
        // Builds a two-frame animation on the box that lasts 2 s per run. The repeat count is set
        // after play and still takes effect. setCurve on a nil animation must not raise an error.
        open("<style>.box{width:100px;height:100px;}</style>" + PAGE,
                "local frames = animation:newFrames({'abc', 'abc123'})"
                        + " animation:setDuration(frames, 2) animation:setFrame(frames, {x = '10', y = '10', width = '20', height = '20'})"
                        + " animation:add(frames, document:getElementsByName('box')[1])"
                        + " animation:setStartListener(frames, function(f) started = f end)"
                        + " animation:setStopListener(frames, function(f) out('frames', f == started) end)"
                        + " animation:play(frames) animation:setRepeatCount(frames, 1) animation:setCurve(nil, 1)");
        // A frame animation shows up as an AnimationDrawable background on the first entry of the
        // box's animationChildrenList_.
        assertTrue(((Component) widget("box").animationChildrenList_.get(0)).realView_.getBackground() instanceof AnimationDrawable);
        // 2100 ms is just over one 2 s run, so the stop listener should have fired by now. It
        // reports that it received the same object the start listener did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("frames,true", out());
        // When the animation ends, the box's animation child list is emptied.
        assertTrue(widget("box").animationChildrenList_.isEmpty());

        // LdoString returns 0 only when the chunk ran without a Lua error. Here duration 300 is
        // taken as milliseconds, and curve 1 selects an accelerating interpolator.
        assertEquals(0, Component.LUASTATE.LdoString("view = animation:new(function() made = true end)"
                + " animation:setDuration(view, 300) animation:setCurve(view, 1) animation:setRepeatCount(view, 3)"
                + " animation:setStartListener(view, function(v) started = v end)"
                + " animation:setStopListener(view, function(v) out('view', made, v == started) end)"
                + " animation:add(view, document:getElementsByName('a')[1]) animation:play(view)"));
        Animation view = widget("a").realView_.getAnimation();
        assertTrue(view instanceof EmpAnimation && view.getInterpolator() instanceof AccelerateInterpolator);
        assertEquals(300, view.getDuration());
        // A script repeat count of 3 becomes an Android repeat count of 2, because Android counts
        // only the extra runs after the first.
        assertEquals(2, view.getRepeatCount());
        // 1000 ms covers the three 300 ms runs (900 ms). made being true shows that the function
        // passed to animation:new ran.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("view,true,true", out());

        run("local frames = animation:newFrames({'abc', 'abc123'})"
                + " animation:setDuration(frames, 2) animation:add(frames, document:getElementsByName('box')[1])"
                + " animation:setStopListener(frames, function(f) out('thrice') end)"
                + " animation:play(frames) animation:setRepeatCount(frames, 3)");
        // At 5000 ms, three 2 s runs (6 s) are not yet over, so the stop listener has not run and
        // out() still holds the earlier value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals("view,true,true", out());
        // The total is now 6100 ms, which is past 3 × 2 s, so the stop listener has written
        // 'thrice'.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("thrice", out());
    }

    @Test
    public void transition() throws Exception {
        StartApp.launch();
        // Absolute positions fix each widget's left_ and width, so the moves and scaling further
        // down can be measured against known values.
        open("<style>.a{position:absolute;left:0px;top:0px;width:100px;height:30px;}"
                + " .box{position:absolute;left:0px;top:40px;width:100px;height:100px;}</style>" + PAGE, "");
        // setRepeatCount is called once with an element and once with the string 'a'. The string
        // call must not change the element's count, which stays 2. The last argument of rotate is
        // in seconds, which gives 1000 ms. transition:to takes its duration in milliseconds (500)
        // and the curve by name.
        assertEquals(0, Component.LUASTATE.LdoString("local a = document:getElementsByName('a')[1]"
                + " transition:setCurve(a, curve.ease_in) transition:setRepeatCount(a, 2) transition:setRepeatCount('a', 5)"
                + " transition:rotate(a, 90, 'z', 1)"
                + " transition:setStartListener(a, function(c) out('start', c == a) end)"
                + " anim = animation:new(function() end) transition:to(anim, {x = '50'}, 500, 'linear')"
                + " transition:from(anim, {x = '0'}) animation:add(anim, document:getElementsByName('box')[1])"));
        // The start listener runs as soon as the transition starts, inside the same LdoString
        // call.
        assertEquals("start,true", out());
        Animation rotate = widget("a").realView_.getAnimation();
        assertTrue(rotate instanceof RotateAnimation && rotate.getInterpolator() instanceof AccelerateInterpolator);
        assertEquals(1000, rotate.getDuration());
        assertEquals(2, rotate.getRepeatCount());
        EmpAnimation to = (EmpAnimation) widget("box").realView_.getAnimation();
        // The target values are kept as strings in toHash_, as the script gave them.
        assertEquals("50", to.toHash_.get("x"));
        assertEquals(500, to.getDuration());
        assertTrue(to.getInterpolator() instanceof LinearInterpolator);

        // A new transition on the same view replaces its rotate animation.
        assertEquals(0, Component.LUASTATE.LdoString("transition:alpha(document:getElementsByName('a')[1], 0.5, 1)"));
        assertTrue(widget("a").realView_.getAnimation() instanceof AlphaAnimation);
        // Position and width are read before the next transitions so their effect can be checked
        // as a difference.
        int left = widget("a").left_;
        int width = widget("box").getLayoutParams().width;
        assertEquals(0, Component.LUASTATE.LdoString("local a = document:getElementsByName('a')[1]"
                + " transition:scale(document:getElementsByName('box')[1], 2, 2, 1) transition:translateX(a, 10, 1)"
                + " transition:setStopListener(a, function(c) out('stop', c == a) end)"));
        // Right after these calls out() still reads start,true, so no stop has been reported yet.
        assertEquals("start,true", out());
        // 2000 ms of looper time outlasts the 1 s scale and translate, so the stop listener set
        // just above fires.
        StartApp.runLooper(2000);
        assertEquals("stop,true", out());
        // The 10 is in page units. It is scaled by Utils.getScaledValueX before it is added to
        // left_.
        assertEquals(left + Utils.getScaledValueX(10), widget("a").left_);
        // Once the scale ends, the box's layout width itself is doubled, and not only the drawn
        // image.
        assertEquals(2 * width, widget("box").getLayoutParams().width);
    }

    @Test
    public void gesture() throws Exception {
        // The package manager is made to report a multitouch screen before launch, so the
        // two-finger rotation and scale gestures further down have that feature present.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true);
        StartApp.launch();
        // setTapListener(a, nil) leaves the earlier tap listener in place, as the tap further down
        // still reports tag 1. The drag listener keeps only t.x in a global.
        open("<style>.a{width:300px;height:300px;}</style>" + PAGE,
                "local a = document:getElementsByName('a')[1]"
                        + " gesture:setTapListener(a, function(t) out('tap', t.tag) end) gesture:setTapListener(a, nil)"
                        + " gesture:setSwipeListener(a, function(t) out('swipe', t.direction) end)"
                        + " gesture:setLongTapListener(a, function(t) out('long') end)"
                        + " gesture:setDragListener(a, function(t) dragged = t.x end)");
        View a = widget("a").realView_;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 40 ms apart, count as a tap.
        touch(a, t, MotionEvent.ACTION_DOWN, 10, 10);
        touch(a, t, MotionEvent.ACTION_UP, 10, 10);
        assertEquals("tap,1", out());
        // The finger moves mostly along x, from 10 to 200, and reads as a swipe to the right.
        touch(a, t + 500, MotionEvent.ACTION_DOWN, 10, 10);
        touch(a, t + 500, MotionEvent.ACTION_MOVE, 100, 12);
        touch(a, t + 500, MotionEvent.ACTION_UP, 200, 14);
        assertEquals("swipe,right", out());
        run("out(dragged)");
        // dragged is 90, the MOVE position minus the down position (100 − 10). The UP at 200 does
        // not change it.
        assertEquals("90", out());
        t = SystemClock.uptimeMillis();
        // A down with no up. After 1000 ms of idle time the long-tap listener has fired.
        touch(a, t, MotionEvent.ACTION_DOWN, 10, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("long", out());

        run("local a = document:getElementsByName('a')[1] gesture:setRotationListener(a, function(t) turned = t.rotation end)");
        t = SystemClock.uptimeMillis();
        touch(a, t, MotionEvent.ACTION_DOWN, 0, 0);
        // The second finger goes down at (100, 0) while the first stays at (0, 0), so the line
        // between them starts at an angle of 0.
        touch2(a, t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 0);
        // The second finger moves to (0, 100), a turn of 90°, which is π/2 ≈ 1.57 radians. The
        // nine repeats at the same point leave the reported rotation at that value.
        for (int i = 0; i < 10; i++) {
            touch2(a, t, MotionEvent.ACTION_MOVE, 0, 100);
        }
        run("out(string.format('%.2f', turned))");
        assertEquals("1.57", out());

        run("local a = document:getElementsByName('a')[1] gesture:setScaleListener(a, function(t) out(string.format('%.1f', t.scale)) end)");
        t = SystemClock.uptimeMillis();
        touch(a, t, MotionEvent.ACTION_DOWN, 0, 0);
        // The fingers start 200 px apart. The first move makes the span 250 and the second makes
        // it 350.
        touch2(a, t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 200, 0);
        touch2(a, t, MotionEvent.ACTION_MOVE, 250, 0);
        touch2(a, t, MotionEvent.ACTION_MOVE, 350, 0);
        touch2(a, t, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 350, 0);
        // The last value printed is the ratio to the previous span, 350 / 250 = 1.4, and not the
        // ratio to the start, which would be 1.75.
        assertEquals("1.4", out());
    }

    /** A second finger at (x, y), the first at (0, 0) */
    private static void touch2(View view, long downTime, int action, float x, float y) {
        // Two pointers with ids 0 and 1. Coordinates left unset stay at (0, 0), which places the
        // first finger.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
        }
        coords[1].x = x;
        coords[1].y = y;
        // Stamped 20 ms after the down. The arguments after the coordinates set meta and button
        // state to 0, x and y precision to 1, and device, edge flags, source and flags to 0.
        MotionEvent event = MotionEvent.obtain(downTime, downTime + 20, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled only after the dispatch has returned, since obtain takes it from a
        // shared pool.
        event.recycle();
    }

    private static void touch(View view, long downTime, int action, float x, float y) {
        // DOWN is stamped at the down time, MOVE 20 ms later and UP 40 ms later. So a down and up
        // pair lasts 40 ms, and a move always falls before its up.
        long time = action == MotionEvent.ACTION_DOWN ? downTime : downTime + (action == MotionEvent.ACTION_UP ? 40 : 20);
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
