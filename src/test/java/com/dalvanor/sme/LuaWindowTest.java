/*
 * Runs page scripts that call the window, document, history and location objects, and checks
 * dialogs, key handling, the soft keyboard, widget lookup and page replacement. Each test starts
 * from a freshly launched activity and 100 ms of looper time. After each test the static
 * LuaWindow.keyHash_ is reset, so physical-key listeners from one test do not reach the next.
 * dialog() returns the latest dialog's text joined with '|', in the order title, message, buttons.
 */
package com.dalvanor.sme;

import static com.dalvanor.sme.LuaPage.dialog;
import static com.dalvanor.sme.LuaPage.open;
import static com.dalvanor.sme.LuaPage.out;
import static com.dalvanor.sme.LuaPage.run;
import static com.dalvanor.sme.LuaPage.widget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import com.zalnolia.luafuction.LuaWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** window, document, history and location from page scripts. */
@RunWith(RobolectricTestRunner.class)
public class LuaWindowTest {
    /**
     * The launched activity. Tests send key events and broadcasts through it and ask it for the
     * input method manager.
     */
    private EMPView activity;

    @Before
    public void start() throws Exception {
        activity = StartApp.launch();
        StartApp.runLooper(100);
    }

    @After
    public void restore() {
        // keyHash_ is static and outlives the activity, so it is cleared here.
        LuaWindow.keyHash_ = null;
    }

    @Test
    public void windowAlertsPopupsAndKeys() throws Exception {
        // An alert with only a message opens a dialog that contains that message.
        open("<input type='text' name='in' value='x'/>", "window:alert('余额不足')");
        assertTrue(dialog().contains("余额不足"));

        // With one button label and a function, the callback receives the label of the button that
        // was pressed.
        run("window:alert('转账?', '确定', function(b) out(b) end)");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.runLooper(50);
        assertEquals("确定", out());
        // With two labels and a function, pressing the negative (second) button passes "1" to the
        // callback, and not the label.
        run("window:alert('转账?', '是', '否', function(b) out(b) end)");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StartApp.runLooper(50);
        assertEquals("1", out());
        // With two labels and no function, the dialog shows the default title 提示, then the
        // message, then both buttons.
        run("window:alert('稍后再转?', 'OK', 'Later')");
        assertEquals("提示|稍后再转?|OK|Later", dialog());
        // two arguments: no dialog
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        run("window:alert('a', 'b')");
        assertEquals(last, ShadowAlertDialog.getLatestAlertDialog());

        // showContent renders a content fragment in a dialog. With these numeric arguments the
        // window animation is R.style.dialogWindowLeft.
        run("window:showContent(\"<content><label name='pop'>弹出层</label></content>\", 3, 4)");
        assertEquals("弹出层", dialog());
        assertEquals(R.style.dialogWindowLeft, ShadowDialog.getLatestDialog().getWindow().getAttributes().windowAnimations);
        // hide with the same arguments closes that content dialog.
        run("window:hide(3, 4)");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The script name 'backspace' is bound to the platform's back key. 'home' is triggered by
        // the system-dialogs close broadcast whose reason is "homekey".
        run("window:setPhysicalkeyListener('backspace', function() out('back') end)"
                + " window:setPhysicalkeyListener('home', function() out('home') end)");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("back", out());
        // The broadcast is delivered through the looper, so runLooper must run before out() is
        // read.
        activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        StartApp.runLooper(50);
        assertEquals("home", out());

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The input must be the activity's focused view with the soft input showing, otherwise
        // closeKeyboard would have nothing to hide.
        shadowOf(activity).setCurrentFocus(widget("in").realView_);
        imm.showSoftInput(widget("in").realView_, 0);
        run("window:closeKeyboard()");
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void documentFindsWidgetsAndSetsProperties() throws Exception {
        // getElementsByProperty matches the custom attribute kind, so it finds label b and input c
        // in document order. Lua tables start at 1, so byProp[2] is the input.
        open("<label name='a' class='c'>甲</label><label name='b' kind='k'>乙</label>"
                        + "<input type='text' name='c' kind='k' value='丙'/>",
                "local byName = document:getElementsByName('a')"
                        + " local byProp = document:getElementsByProperty({kind = 'k'})"
                        + " local labels = document:getElementsByTagName('label')"
                        + " byProp[2]:setPropertyByName('value', '丁')"
                        + " byName[1]:setStyleByName('color', '#FF0000')"
                        + " out(#byName, byName[1]:getPropertyByName('text'), #byProp, byProp[2]:getPropertyByName('value'),"
                        + " #labels, byName[1]:getStyleByName('color'), #document:getElementsByName('none'))");
        assertEquals("1,甲,2,丁,3,#FF0000,0", out());
        // A value set from Lua is seen on the Java component.
        assertEquals("丁", widget("c").getPropertyByName("value"));

        // markup with a missing end tag, ending in a newline: the error is on its last, empty line
        run("document:getElementsByName('a')[1]:setInnerHTML('<label>x\\n')");
        // A parse failure opens a dialog titled XML报文错误, followed by its details.
        assertTrue(dialog().startsWith("XML报文错误|"));
    }

    @Test
    public void historyAndLocation() throws Exception {
        // Three pages are added but the length is 2, so the page with an empty body is not stored.
        // get(0) returns the latest stored page (p2), and clear brings the length to 0.
        open("", "history:add([[<html><body><label name='p1'>一</label></body></html>]])"
                + " history:add([[<html><body><label name='p2'>二</label></body></html>]])"
                + " history:add('<html><body></body></html>')"
                + " local n = history:length() local top = history:get(0) history:clear() out(n, top, history:length())");
        assertEquals("2,<html><body><label name='p2'>二</label></body></html>,0", out());

        run("location:replace([[<html><body><label name='r'>新页面</label></body></html>]])");
        assertEquals("新页面", widget("r").getPropertyByName("text"));
        // The invalidated flag is cleared before each reload, so each assertion sees only the
        // reload just run, whether or not the argument is given.
        shadowOf(activity.getWindow().getDecorView()).clearWasInvalidated();
        run("location:reload(true)");
        assertTrue(shadowOf(activity.getWindow().getDecorView()).wasInvalidated());
        shadowOf(activity.getWindow().getDecorView()).clearWasInvalidated();
        run("location:reload()");
        assertTrue(shadowOf(activity.getWindow().getDecorView()).wasInvalidated());

        // a page that mentions an address is still a page
        run("window:open([[<html><body><label name='h'>详见 http://bank.example</label></body></html>]])");
        // The label text is kept exactly as written in the markup.
        assertEquals("详见 http://bank.example", widget("h").getPropertyByName("text"));
    }
}
