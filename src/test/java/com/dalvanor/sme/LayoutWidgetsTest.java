/*
 * Checks that container elements place their children where the page says and pass taps on to page
 * scripts. Each test opens a page, then compares global rectangles of named widgets or checks
 * their `parentComponent_` links. One test also checks that a body taller than the screen becomes
 * a scroll view. The other two check that absolutely positioned elements and a css `link` inside a
 * div do not pull later elements into the wrong parent.
 */
package com.dalvanor.sme;

import static com.dalvanor.sme.Pages.tap;
import static com.dalvanor.sme.Pages.text;
import static com.dalvanor.sme.Pages.widget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;

import com.zalnolia.tools.ui.ComponentCopy;
import com.zalnolia.tools.ui.LPScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Containers on a page: div, table, row, grid tiles, line breaks, and the scroll view of a tall page. */
@RunWith(RobolectricTestRunner.class)
public class LayoutWidgetsTest {

    @Before
    public void start() throws Exception {
        // Each test gets a newly launched app; the 200 ms looper run lets the launch settle before
        // `Pages.open`.
        StartApp.launch();
        StartApp.runLooper(200);
    }

    /**
     * The widget's visible rectangle in window coordinates, so that rectangles of widgets in
     * different containers can be compared directly.
     */
    private static Rect at(String name) {
        Rect r = new Rect();
        widget(name).realView_.getGlobalVisibleRect(r);
        return r;
    }

    @Test
    public void containersPlaceTheirChildrenAndRunLua() throws Exception {
        Pages.open(".t{font-size:15px;width:280px;height:28px;}.c{font-size:15px;width:100px;height:28px;}"
                + ".box{width:300px;height:80px;background-color:#EEEEEE;}.tall{width:300px;height:900px;}"
                + ".g{width:80px;height:80px;}",
                "<div type='gz' class='box' name='box' border='1' bordercolor='#FF0000'>"
                + "<label class='t' name='inbox'>框内文字</label></div><br/>"
                + "<table type='gz' name='tab' border='1'><tr type='gz' name='row' onclick=\"mark('row')\">"
                + "<td><label class='c' name='c1'>户名</label></td><td><label class='c' name='c2'>张三</label></td></tr></table><br/>"
                + "<grid class='g' name='tile' value='转账' number='3' src='local:icons_new.png' onclick=\"mark('tile')\"/>"
                + "<marquee class='c' name='gl' onclick=\"mark('gl')\">理财</marquee><br/>"
                + "<label class='t' name='out'></label><br/><div class='tall' name='tall'></div>"
                + "<script>function mark(v) document:getElementsByName('out')[1]:setPropertyByName('text', v) end</script>");
        // Expected layout: the label sits inside the bordered box, the two table cells share a top
        // edge with c2 right of c1, and the table starts at or below the box's bottom.
        Rect box = at("box"), inbox = at("inbox"), c1 = at("c1"), c2 = at("c2");
        assertTrue(box.contains(inbox));
        assertEquals(c1.top, c2.top);
        assertTrue(c2.left >= c1.right);
        assertTrue(c1.top >= box.bottom);
        // Each tappable container calls `mark` with its own name, so after each tap the `out`
        // label must hold exactly that name.
        for (String name : new String[] {"row", "tile", "gl"}) {
            tap(widget(name).realView_);
            assertEquals(name, text("out"));
        }
        // the body is taller than the screen: it scrolls
        assertTrue(ComponentCopy.COMPONENT instanceof LPScrollView);
        View scroll = ComponentCopy.COMPONENT.realView_;
        scroll.scrollTo(0, 400);
        assertEquals(400, scroll.getScrollY());
    }

    @Test
    public void positionedElementsAfterTheLineBreakKeepTheirParents() throws Exception {
        Pages.open(".top{position:absolute;top:0px;width:300px;height:30px;}.box{width:300px;height:80px;}",
                "<label class='top' name='head'>头</label><div class='box' name='box'><label class='top' name='in'>内</label></div>"
                + "<label class='top' name='foot'>尾</label><label class='top' name='end'>末</label>");
        // The absolutely placed label inside the div keeps the div as parent. The labels after the
        // div go back to the body, whose component is tagged "body".
        assertEquals(widget("box"), widget("in").parentComponent_);
        assertEquals("body", widget("end").parentComponent_.getTag());
    }

    @Test
    public void widgetsAfterACssLinkKeepTheirParents() throws Exception {
        Pages.open(".box{width:300px;height:80px;}", "<div class='box' name='box'><link type='text/css' ref='none.css'/>"
                + "<label name='in'>内</label></div><label name='out'>外</label>");
        // The `link` element inside the div must not end the div: `in` stays its child and `out`
        // after it belongs to the body.
        assertEquals(widget("box"), widget("in").parentComponent_);
        assertEquals("body", widget("out").parentComponent_.getTag());
    }
}
