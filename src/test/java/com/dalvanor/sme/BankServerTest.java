/*
 * Runs the app under Robolectric against a local BankServer that serves stub pages on the port
 * named in the app's Config.txt. Before each test, the server starts, the app launches, and the
 * first page's title must appear. Helpers find widgets by their "name" property in
 * Component.VWIDGETARRAY, send synthetic taps and pump the main looper. waitFor polls a condition
 * and fails with the current screen text after 15 s. The tests cover the handshake, images,
 * choosing a server in development mode, login, links and back history, partial pages, paging,
 * offline resources, and cipher expiry.
 */
package com.dalvanor.sme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.zalnolia.luafuction.LuaHTTP;
import com.zalnolia.tools.clienthello.ClientHello;
import com.zalnolia.tools.offstore.OffStoreDB;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.ComponentCopy;
import com.zalnolia.tools.ui.LPImageItem;
import com.zalnolia.tools.utils.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.BankServer;

/** Each job of the engine's requests, from the program's start against the bank server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BankServerTest {
    private BankServer server;
    private EMPView activity;

    @Before
    public void start() throws Exception {
        // Takes the first line beginning "SERVER_URI " and drops that 11-character prefix; get()
        // throws if the line is missing.
        String uri = Files.readAllLines(Paths.get("src/main/assets/Config.txt")).stream()
                .filter(l -> l.startsWith("SERVER_URI ")).findFirst().get().substring(11).trim();
        // Only the port of the configured URI is used; the server serves files from the stub pages
        // folder.
        server = new BankServer(URI.create(uri).getPort(), new File("stubs/server/pages"));
        server.start();
        activity = StartApp.launch();
        // Every test starts with the first page on screen.
        waitFor(() -> shows("手机银行登录"));
    }

    @After
    public void stop() throws Exception {
        server.stop();
        // the handshake's first page outlives the test in ClientHello's static
        Field text = ClientHello.class.getDeclaredField("text");
        text.setAccessible(true);
        text.set(null, null);
    }

    private boolean shows(String text) {
        return StartApp.screen(activity).contains(text);
    }

    /**
     * The condition is checked before each 50 ms looper run, so a condition already true returns
     * at once without running the looper.
     */
    private void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; screen:\n" + StartApp.screen(activity), System.currentTimeMillis() < end);
            StartApp.runLooper(50);
        }
    }

    /**
     * Returns the first component whose name matches, or null, which callers such as tap do not
     * check.
     */
    private static Component widget(String name) {
        for (Object o : Component.VWIDGETARRAY) {
            if (name.equals(((Component) o).getPropertyByName("name"))) {
                return (Component) o;
            }
        }
        return null;
    }

    /**
     * Sends a down at x 10 and an up 50 ms later at the same point, one complete tap.
     */
    private static void tap(View view, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
    }

    private void tap(String name) throws Exception {
        // Taps 10 px from the widget's top, then lets the looper run 100 ms so the tap's work is
        // done.
        tap(widget(name).realView_, 10);
        StartApp.runLooper(100);
    }

    /** The width of the picture the view (or the first image view in it) shows, 0 for none */
    private static int pictureWidth(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap().getWidth();
        }
        // Depth-first search; the first child subtree with a positive width decides.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            int width = pictureWidth(((ViewGroup) view).getChildAt(i));
            if (width > 0) {
                return width;
            }
        }
        return 0;
    }

    /**
     * Does not wait; callers wait for the page they expect.
     */
    private void login(String password) throws Exception {
        ((EditText) widget("pwd").realView_).setText(password);
        tap("submit");
    }

    private void loggedIn() throws Exception {
        // The password the stub accepts; "000000" gets an error instead.
        login("123456");
        waitFor(() -> shows("我的账户"));
    }

    @Test
    public void handshakeShowsTheFirstServerPage() {
        // Launching made exactly one handshake.
        assertEquals(1, server.handshakes);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The current component's view is what fills the activity's content.
        assertSame(ComponentCopy.COMPONENT.getLPView(), content.getChildAt(0));
        assertEquals("手机银行登录", widget("title").getPropertyByName("text"));
    }

    @Test
    public void failedHandshakeIsShownNotTheFirstPageAgain() throws Exception {
        Component first = ComponentCopy.COMPONENT;
        // With the server down, the handshake the Lua call starts fails; the same Component object
        // afterwards shows the first page was not loaded again.
        server.stop();
        Component.LUASTATE.LdoString("utility:tls();");
        waitFor(() -> shows("网络异常，请稍后再试"));
        assertSame(first, ComponentCopy.COMPONENT);
    }

    @Test
    public void imageComesThroughGetPicUri() throws Exception {
        LPImageItem logo = (LPImageItem) widget("logo");
        waitFor(() -> logo.unFocusImg_ != null);
        // 48 px is the width of the stub's picture, checked again in the carousel below.
        assertEquals(48, logo.unFocusImg_.getWidth());
        // the welcome page's carousel shows its picture once downloaded and cached
        loggedIn();
        waitFor(() -> pictureWidth(widget("banner").realView_) == 48);
    }

    @Test
    public void serverChosenInDevelopmentModeGetsEveryRequest() throws Exception {
        server.stop();
        int port;
        // Port 0 lets the system pick a free port; the socket is closed so the new server can bind
        // it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new BankServer(port, new File("stubs/server/pages"));
        server.start();
        // The static flag is set by reflection so the next launch shows the server picker; finally
        // resets it so later tests launch normally.
        Field developmentMode = Utils.class.getDeclaredField("developmentMode");
        developmentMode.setAccessible(true);
        developmentMode.set(null, true);
        try {
            activity = StartApp.launch();
            StartApp.runLooper(100);
            waitFor(() -> shows("手动输入"));
            ViewGroup picker = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            // The picker's first child opens the dialog whose ip_address field takes host:port.
            picker.getChildAt(0).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.ip_address)).setText("127.0.0.1:" + port);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> shows("手机银行登录"));
            LPImageItem logo = (LPImageItem) widget("logo");
            waitFor(() -> logo.unFocusImg_ != null);
            loggedIn();
            waitFor(() -> pictureWidth(widget("banner").realView_) == 48);
            tap("balance");
            // The balance reply comes from the server entered in the dialog.
            waitFor(() -> shows("可用余额 12,345.67 元"));
        } finally {
            developmentMode.set(null, false);
        }
    }

    @Test
    public void encryptedPasswordIsCheckedByTheServer() throws Exception {
        loggedIn();
        assertEquals("我的账户", widget("title").getPropertyByName("text"));
    }

    @Test
    public void serverErrorIsShown() throws Exception {
        login("000000");
        waitFor(() -> shows("密码错误"));
    }

    @Test
    public void linkAndBack() throws Exception {
        loggedIn();
        // y 60 taps lower in the banner than the 10 px that tap(name) uses.
        tap(widget("banner").realView_, 60);
        waitFor(() -> shows("账户 6222020001"));
        // ACTIONV holds the page history: two entries after the link, one after going back.
        assertEquals(2, Component.ACTIONV.size());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> shows("我的账户"));
        assertEquals(1, Component.ACTIONV.size());
        // the account page's back handler went with it: the welcome page asks to exit
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        StartApp.runLooper(100);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no exit prompt; screen:\n" + StartApp.screen(activity), prompt);
        assertEquals(activity.getString(R.string.exit_prompt), shadowOf(prompt).getMessage());
    }

    @Test
    public void failedLinkLeavesTheHistory() throws Exception {
        loggedIn();
        // Links to a page the stub does not have.
        EMPView.mid_.cgbUtils.dealWithLink("/offline/none.xml", activity);
        StartApp.runLooper(300);
        // Waits for the HTTP task to end, then runs the looper again for the work it posted before
        // the history is checked.
        waitFor(() -> !LuaHTTP.isTaskRunning_);
        StartApp.runLooper(200);
        assertEquals(1, Component.ACTIONV.size());
    }

    @Test
    public void postAsynCallbackGetsTheDecryptedReply() throws Exception {
        loggedIn();
        tap("balance");
        waitFor(() -> shows("账户 6222020001 可用余额 12,345.67 元"));
    }

    @Test
    public void partialPageShowsInAWindow() throws Exception {
        loggedIn();
        tap("notice");
        waitFor(() -> shows("系统将于今晚23:00至次日01:00维护"));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        loggedIn();
        tap("list");
        waitFor(() -> shows("交易 10"));
        ScrollView scroll = (ScrollView) widget("transactions").realView_.getParent();
        // Scrolls to the bottom: content height minus viewport height; the MOVE event that follows
        // is what starts loading the next page.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getHeight());
        long t = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 10, 0));
        waitFor(() -> widget("row20") != null);
        // After page 2 loads, the widget's next page URL has moved on to page 3.
        assertTrue(widget("transactions").getPropertyByName("nextUrl").endsWith("/list?page=3"));
    }

    @Test
    public void offlineResourcesUnpackUpdateAndRemove() throws Exception {
        // Resources unpacked at launch appear in the offline database.
        waitFor(() -> OffStoreDB.OFFLINEDB.find("branches.xml") != null);
        assertNotNull(OffStoreDB.OFFLINEDB.find("notice.xml"));
        loggedIn();
        tap("offline");
        // The offline update adds rates.xml and removes branches.xml.
        waitFor(() -> OffStoreDB.OFFLINEDB.find("rates.xml") != null
                && OffStoreDB.OFFLINEDB.find("branches.xml") == null);
        // The stored notice.xml must match the stub's file, compared as UTF-8 text.
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/server/pages/offline/notice.xml")), "UTF-8"),
                new String(Files.readAllBytes(Paths.get(activity.getFilesDir().getPath(),
                        "offline-resources/notice.xml")), "UTF-8"));
    }

    @Test
    public void cipherExpiryRehandshakesAndTimeoutIsShown() throws Exception {
        loggedIn();
        // The ask=expiry request is sent first; the link that follows must then cause a second
        // handshake, as the count of 2 checks.
        Component.LUASTATE.LdoString("http:postAsyn(nil, '/balance.txt', 'ask=expiry', function(r) end)");
        StartApp.runLooper(500);
        tap(widget("banner").realView_, 60);
        waitFor(() -> shows("账户 6222020001"));
        assertEquals(2, server.handshakes);
        // With ask=timeout, the session-timeout text has to appear on screen.
        Component.LUASTATE.LdoString("http:postAsyn(nil, '/balance.txt', 'ask=timeout', function(r) end)");
        waitFor(() -> shows("会话超时"));
    }
}
