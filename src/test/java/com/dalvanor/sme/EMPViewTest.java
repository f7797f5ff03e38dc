/*
 * Checks the start page and the no-server path of EMPView under Robolectric. Each test gets a
 * fresh activity from start(), finds widgets by their "name" property in Component.VWIDGETARRAY,
 * and compares the page's root view, widget types and texts. One test waits for the network-error
 * dialog, clicks its negative button, and catches System.exit to read the exit status.
 */
package com.dalvanor.sme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;

import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.ComponentCopy;
import com.zalnolia.tools.ui.LPButton;
import com.zalnolia.tools.ui.LPLabel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EMPViewTest {
    private EMPView activity;

    @Before
    public void start() throws Exception {
        // StartApp.launch creates, starts and resumes the activity; the 200 ms of looper time let
        // the start page's posted tasks run before any assertion.
        activity = StartApp.launch();
        StartApp.runLooper(200);
    }

    /**
     * Returns the first match in build order; a missing name fails with an AssertionError naming
     * it rather than a NullPointerException.
     */
    private static Component widget(String name) {
        for (Object o : Component.VWIDGETARRAY) {
            if (name.equals(((Component) o).getPropertyByName("name"))) {
                return (Component) o;
            }
        }
        throw new AssertionError("no widget " + name);
    }

    @Test
    public void showsTheStartPage() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The page's root view must be the first child of the window's content frame.
        assertSame(ComponentCopy.COMPONENT.getLPView(), content.getChildAt(0));
        assertTrue(widget("title") instanceof LPLabel);
        assertEquals("手机银行", widget("title").getPropertyByName("text"));
        assertEquals("登录", widget("login").getPropertyByName("value"));
        assertTrue(widget("login") instanceof LPButton);
    }

    @Test
    public void pageScriptReachesTheLuaLibraries() {
        // main.xml's script reads screen:width() and writes it through document:getElementsByName.
        String text = widget("screen").getPropertyByName("text");
        // Only the prefix up to and including '×' is compared, so whatever follows it is not
        // checked; with SCREENWIDTH 320 the prefix must read "屏幕 320×".
        assertEquals("屏幕 " + Component.SCREENWIDTH + "×", text.substring(0, text.indexOf('×') + 1));
    }

    @Test
    public void withoutTheServerTheErrorDialogExits() throws Exception {
        // Polls for up to 15 s of wall time, 50 ms of looper per pass; if the message never
        // appears, the isShowing assertion decides.
        long end = System.currentTimeMillis() + 15000;
        while (!StartApp.screen(activity).contains("网络异常，请稍后再试") && System.currentTimeMillis() < end) {
            StartApp.runLooper(50);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String exit = null;
        // checkPermission allows everything, so the test can still install and remove the manager;
        // checkExit turns System.exit into a SecurityException carrying the status.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(java.security.Permission perm) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // The looper run lets an exit that is posted rather than called directly still happen
            // inside the try.
            StartApp.runLooper(50);
        } catch (SecurityException e) {
            exit = e.getMessage();
        } finally {
            System.setSecurityManager(null);
        }
        // exit stays null when nothing called System.exit, so this fails.
        assertEquals("exit 0", exit);
    }
}
