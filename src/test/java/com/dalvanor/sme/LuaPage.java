package com.dalvanor.sme;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnolia.tools.ui.Component;

import org.robolectric.shadows.ShadowDialog;

/**
 * Test pages for the Lua libraries in the started program: a page opened by a script's window:open, with a label
 * "out" that its script (in CDATA) fills through out(...) (the values joined by ","), as a page shows results.
 */
final class LuaPage {
    /**
     * arg.n counts nil arguments too, so a nil keeps its place and shows as "nil".
     */
    static final String OUT = "function out(...) local t = {} for i = 1, arg.n do t[i] = tostring(arg[i]) end "
            + "document:getElementsByName('out')[1]:setPropertyByName('text', table.concat(t, ',')) end\n";

    private LuaPage() {
    }

    /** Opens a page: body, the label "out" and script (with out defined) */
    static void open(String body, String script) throws InterruptedException {
        // The [==[ long bracket lets page text contain ]] and quotes. CDATA keeps the script's <
        // and & out of the markup, but the script must not contain "]]>".
        run("window:open([==[<html><body>" + body + "<label name='out'></label><script><![CDATA[" + OUT + script
                + "]]></script></body></html>]==])");
    }

    /** Runs Lua as a widget's onclick does, then lets the main looper run */
    static void run(String lua) throws InterruptedException {
        int rc = Component.LUASTATE.LdoString(lua);
        // On failure the assertion message is the Lua error at the top of the stack.
        assertEquals(rc == 0 ? "" : Component.LUASTATE.LcheckString(-1), 0, rc);
        // Timers, listeners and posted work get 100 ms to run before the caller checks results.
        StartApp.runLooper(100);
    }

    /** The text of the label "out" */
    static String out() {
        return widget("out").getPropertyByName("text");
    }

    static Component widget(String name) {
        // The first widget with the name wins. A missing name fails the test.
        for (Object o : Component.VWIDGETARRAY) {
            if (name.equals(((Component) o).getPropertyByName("name"))) {
                return (Component) o;
            }
        }
        throw new AssertionError("no widget " + name);
    }

    /** The texts of the latest showing dialog, joined by "|" */
    static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder out = new StringBuilder();
        if (dialog != null && dialog.isShowing()) {
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // Only non-empty texts are collected, depth first, so empty views add no "|".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? "|" : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
