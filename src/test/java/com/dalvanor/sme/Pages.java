package com.dalvanor.sme;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zalnolia.tools.ui.Component;

/** Test pages for the widgets: shown through the page script's window:open, read back by name. */
final class Pages {

    /** Opens a page (body and optional style) as a page script does, and lets it lay out. */
    static void open(String style, String body) throws Exception {
        // The style and body go in unescaped, so neither may contain the closing tag of its own
        // block.
        String page = "<html><head><style>" + style + "</style></head><body>" + body + "</body></html>";
        // The page reaches Lua through a global, not a string literal, so its quotes and brackets
        // need no escaping.
        Component.LUASTATE.pushObjectValue(page);
        Component.LUASTATE.setGlobal("testpage");
        lua("window:open(testpage)");
        // 300 ms of looper lets the page build and lay out before its widgets are read.
        StartApp.runLooper(300);
    }

    static void lua(String code) {
        // A nonzero result means the chunk failed, with the error message left on top of the
        // stack.
        if (Component.LUASTATE.LdoString(code) != 0) {
            throw new AssertionError(Component.LUASTATE.toString(-1));
        }
    }

    /** The widget the page names so: the last one built, preferring one on screen. */
    static Component widget(String name) {
        Component found = null;
        // This walks from the newest widget back. A shown match returns at once; otherwise the
        // newest match is kept.
        for (int i = Component.VWIDGETARRAY.size() - 1; i >= 0; i--) {
            Component c = (Component) Component.VWIDGETARRAY.get(i);
            if (name.equals(c.getPropertyByName("name"))) {
                if (c.realView_ != null && c.realView_.isShown()) {
                    return c;
                }
                // Only the first match seen, which is the newest, is kept.
                found = found == null ? c : found;
            }
        }
        if (found == null) {
            throw new AssertionError("no widget " + name);
        }
        return found;
    }

    static String text(String name) {
        return widget(name).getPropertyByName("text");
    }

    /** A finger down and up in the middle of the view. */
    static void tap(View v) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down at the same point, well inside the long-press timeout.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        StartApp.runLooper(100);
    }
}
