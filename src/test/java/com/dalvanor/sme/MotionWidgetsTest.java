/*
 * Robolectric tests that drive page widgets with touch events and Lua scripts, then check what the
 * platform views report. Each test opens a page through Pages.open with its CSS and markup and
 * uses child to find the Android view inside a widget's realView_. It then swipes with drag, which
 * also runs the looper, and asserts scroll offsets, child counts, label text, animations or
 * toasts. Lua globals the page script reads are pushed onto Component.LUASTATE before the page
 * opens, because the script runs while the page loads.
 */
package com.dalvanor.sme;

import static com.dalvanor.sme.Pages.text;
import static com.dalvanor.sme.Pages.widget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.ScrollView;

import com.zalnolia.specialwidget.LPAbsoluteLayoutScroll;
import com.zalnolia.tools.animation.Rotate3dAnimation;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.CutoverView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Paged scrolling, the waterfall list that loads more at its bottom, page cutover and the 3D rotation. */
@RunWith(RobolectricTestRunner.class)
public class MotionWidgetsTest {

    @Before
    public void start() throws Exception {
        // Each test starts from a freshly launched app, and the looper runs for 200 ms so startup
        // work settles before a page is opened.
        StartApp.launch();
        StartApp.runLooper(200);
    }

    /**
     * Depth-first, pre-order search that returns v itself if it matches, else the first match
     * among its children in index order, else null; with nested views of the same type, the
     * outermost one is found.
     */
    private static <T extends View> T child(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = child(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Sends one down event, five moves and one up event, all sharing the down time. The moves are
     * equal steps 40 ms apart and the up comes at 600 ms; for x from 250 to 50 the moves land at
     * 210, 170, 130, 90 and 50. The looper then runs 600 ms so any fling or page settling finishes
     * before the caller asserts.
     */
    private static void drag(View v, float x0, float y0, float x1, float y1) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x1, y1, 0));
        StartApp.runLooper(600);
    }

    /** A chunk of the waterfall as the server sends it; the callback attribute asks for the next one. */
    private static String items(int from, int to, String callback) {
        // Builds labels item<from> to item<to> inside one cataract, with the separator string
        // between labels and none before the first; items(4, 5, "") gives two labels and an empty
        // callback.
        StringBuilder s = new StringBuilder("<cataract class='fall' callback='" + callback + "'>");
        for (int i = from; i <= to; i++) {
            s.append(i > from ? "sooos" : "").append("<label class='item' name='item").append(i).append("'>第").append(i).append("项</label>");
        }
        return s.append("</cataract>").toString();
    }

    @Test
    public void pagesSwipeAndTheWaterfallLoadsMore() throws Exception {
        // The first chunk names loadMore() as its callback, so reaching its bottom calls back into
        // the page script; the second chunk's empty callback ends the loading.
        Component.LUASTATE.pushObjectValue(items(1, 3, "loadMore()"));
        Component.LUASTATE.setGlobal("first");
        Component.LUASTATE.pushObjectValue(items(4, 5, ""));
        Component.LUASTATE.setGlobal("more");
        Pages.open(".ps{width:320px;height:100px;}.g{width:80px;height:80px;}.fall{width:300px;height:200px;}"
                + ".item{font-size:15px;width:280px;height:150px;}.t{font-size:15px;width:280px;height:28px;}",
                "<label class='t' name='title'>首页</label><br/><pagescroll class='ps' name='ps' showPage='yes' rowcount='2' loginstatus='1'>"
                + "<grid class='g' value='转账'/><grid class='g' value='理财'/><grid class='g' value='基金'/>"
                + "<grid class='g' value='缴费'/><grid class='g' value='信用卡'/></pagescroll><br/>"
                + "<cataract class='fall' name='fall' callback='loadMore()'/><br/><label class='t' name='out'></label>"
                + "<script>local fall = document:getElementsByName('fall')[1] fall:setInnerHTML(first)"
                + " function loadMore() document:getElementsByName('out')[1]:setPropertyByName('text', 'more')"
                + " fall:setInnerHTML(more) end</script>");
        // five tiles, two a page: a swipe over half the width turns to the second page
        AbsoluteLayout pages = child(widget("ps").realView_, LPAbsoluteLayoutScroll.AbsoluteLayoutScroll.class);
        // A 200 px leftward drag on a 320 px wide pagescroll passes half the width, so the layout
        // should snap a full page.
        drag(pages, 250, 40, 50, 40);
        // One page is expected to be one screen width of scroll.
        assertEquals(Component.SCREENWIDTH, pages.getScrollX());
        // the waterfall shows the first three items; scrolled to its bottom it asks the page for more
        Component fall = widget("fall");
        assertEquals(3, fall.childrenList_.size());
        ScrollView list = child(fall.realView_, ScrollView.class);
        // Dragging upward by 160 px scrolls the list to its bottom, which should run loadMore()
        // from the chunk's callback.
        drag(list, 100, 180, 100, 20);
        // Extra looper time lets the callback run the script and replace the waterfall's content.
        StartApp.runLooper(300);
        assertEquals("more", text("out"));
        assertEquals(5, fall.childrenList_.size());
        // the last chunk asks for nothing more: at the bottom the user is told so
        drag(list, 100, 180, 100, 20);
        drag(list, 100, 180, 100, 20);
        StartApp.runLooper(300);
        assertEquals("已无新数据可加载！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pagescrollWithoutPagingAttributesLaysOutInOrder() throws Exception {
        // The pagescroll has no showPage or rowcount attributes, yet both grids are expected as
        // children of the scroll layout, and g1 visible with a non-zero width.
        Pages.open(".ps{width:320px;height:100px;}.g{width:80px;height:80px;}",
                "<pagescroll class='ps' name='ps'><grid class='g' name='g1' value='转账'/><grid class='g' value='理财'/></pagescroll>");
        AbsoluteLayout pages = child(widget("ps").realView_, LPAbsoluteLayoutScroll.AbsoluteLayoutScroll.class);
        assertEquals(2, pages.getChildCount());
        assertTrue(widget("g1").realView_.isShown() && widget("g1").realView_.getWidth() > 0);
    }

    @Test
    public void cutoverSlidesTheNewPageInAndTransitionRotatesIn3D() throws Exception {
        // The second page's markup is a Lua global so the script can hand it to location:replace.
        Component.LUASTATE.pushObjectValue("<html><body><label name='second'>第二页</label></body></html>");
        Component.LUASTATE.setGlobal("second");
        Pages.open(".t{font-size:15px;width:280px;height:28px;}",
                "<label class='t' name='card'>卡片</label>"
                + "<script>transition:rotate(document:getElementsByName('card')[1], 90, 'y', 1)</script>");
        Animation rotate = widget("card").realView_.getAnimation();
        assertTrue(rotate instanceof Rotate3dAnimation);
        // The script passes 1 as the last rotate argument and the animation is expected to last
        // 1000 ms.
        assertEquals(1000, rotate.getDuration());
        // This call is expected to place a CutoverView under the activity's content view and slide
        // the new page in.
        Pages.lua("location:replace(second, 5)");
        CutoverView cutover = child(ConfigManager.currentView_.findViewById(android.R.id.content), CutoverView.class);
        StartApp.runLooper(1000);
        // After 1000 ms the cutover should have scrolled a full screen width, leaving the second
        // page in view.
        assertEquals(Component.SCREENWIDTH, cutover.getScrollX());
        assertEquals("第二页", text("second"));
    }
}
