/*
 * Robolectric tests that drive the app's sharing features through its Lua runtime. A page with a
 * weibo element signs in against a local WeiboServer and posts a status. The weChat, cgb and
 * qqShare Lua objects hand their requests to the stub SDK objects held in EMPView, where the tests
 * read them back. Each test first runs start, which launches the app, clears the cached Weibo
 * token and starts the server on the port of the app's WEIBO_SERVER_URI config; stop shuts the
 * server down afterwards. Helpers run Lua, push pages through the history, pump the main looper
 * and search the view tree or the widget list.
 */
package com.dalvanor.sme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.zalnolia.bankgdb.wxapi.WXEntryActivity;
import com.zalnolia.specialwidget.LPGZLabel;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;
import com.zalnolia.weibo.sina.Sina;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import weiboserver.WeiboServer;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Every test page is pushed into the history after this one, so a test can check that the app
     * went back to it by looking for "返回页" on screen.
     */
    private static final String BACK = "<html><body><label name=\"back\">返回页</label></body></html>";
    private EMPView activity;
    /**
     * Stub Weibo server built with key "k1": a page using "k1" signs in, while one using "k2" gets
     * the invalid-client error. Its statuses list records each status it receives.
     */
    private WeiboServer weibo;

    @Before
    public void start() throws Exception {
        activity = StartApp.launch();
        StartApp.runLooper(200);
        // With an empty token, a weibo page goes through the browser sign-in; the tests that want
        // the form at once set it to "cached" instead.
        Sina.sina_access_token = "";
        // Only the port of the configured URI is used, so the stub listens where the app sends its
        // Weibo requests.
        int port = URI.create(Utils.getConfigStringFormAsset(activity, "WEIBO_SERVER_URI")).getPort();
        weibo = new WeiboServer(port, "k1");
    }

    @After
    public void stop() {
        weibo.stop();
    }

    private static void lua(String script) {
        // LdoString returns non-zero on a Lua error and leaves the message at stack index -1, so a
        // failing script becomes a test failure with Lua's own message.
        if (Component.LUASTATE.LdoString(script) != 0) {
            throw new AssertionError(Component.LUASTATE.LcheckString(-1));
        }
    }

    /** Runs the main looper until the condition holds, 10 s at most. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Gives up after 100 rounds of 100 ms without failing; the test's next assertions then
        // report what did not happen.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            StartApp.runLooper(100);
        }
    }

    /** As a page script: the return page and the page go into the history, the page is shown. */
    private static void open(String page) throws Exception {
        // Lua long brackets keep the HTML's quotes unescaped, so a page must not contain the
        // closing "]==]".
        lua("history:add([==[" + BACK + "]==]) history:add([==[" + page + "]==]) window:open([==[" + page + "]==])");
        StartApp.runLooper(300);
    }

    private static String weiboPage(String key, String image) {
        // The image attribute is left out when image is null. The status the form posts is built
        // from the public, private and link values set here; with these values the first test
        // expects "AxBL  ".
        return "<html><body><weibo name=\"w\" link=\"L\"" + (image == null ? "" : " image=\"" + image + "\"") + "/>"
                + "<script>local w = document:getElementsByName(\"w\")[1] w:setPropertyByName(\"title\", \"分享\")"
                + " w:setPropertyByName(\"public\", \"A|$*|B\") w:setPropertyByName(\"private\", \" x \")"
                + " w:setPropertyByName(\"key\", \"" + key + "\") w:setPropertyByName(\"secret\", \"s1\")"
                + " w:setPropertyByName(\"category\", \"sina\")</script></body></html>";
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> type, String text) {
        // A depth-first, pre-order search that returns the first match. A null text matches any
        // view of the type; a non-null text requires type to be a TextView subclass, or the cast
        // fails.
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) {
            return (T) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type, text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** The host's WebView loads nothing: this does its part, fetching the page and handing the redirect to its client. */
    private void browse() throws Exception {
        WebView view = find(activity.getWindow().getDecorView(), WebView.class, null);
        // The last URL the WebView was asked to load is the sign-in address. Redirects are not
        // followed, so the 302 and its Location header can be read directly.
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(view).getLastLoadedUrl()).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        // Passing the redirect target to the client's shouldOverrideUrlLoading lets the app's
        // client pick up the sign-in result, just as if the WebView had navigated there.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, c.getHeaderField("Location"));
        StartApp.runLooper(300);
    }

    @Test
    public void weiboSignsInAndSharesTextWithPicture() throws Exception {
        // The icon is copied to a temporary file so the page can point at it with a file URI and
        // its bytes can be compared with what the server receives.
        File pic = new File(Files.createTempDirectory("bank").toFile(), "pic.png");
        Files.write(pic.toPath(), Files.readAllBytes(new File("src/main/res/drawable/icon.png").toPath()));
        open(weiboPage("k1", pic.toURI().toString()));
        browse();
        // Waits until the copy in Sina's directory is as long as the source, which means the image
        // has finished downloading.
        until(() -> new File(Sina.setMkdir(activity), "pic.png").length() == pic.length());
        StartApp.runLooper(200);
        // The button is found by the title "分享" that the page script set.
        find(activity.getWindow().getDecorView(), Button.class, "分享").performClick();
        // A toast appears only once the post has finished, whether it succeeded or failed.
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(1, weibo.statuses.size());
        assertEquals("AxBL  ", weibo.statuses.get(0).text);
        assertArrayEquals(Files.readAllBytes(pic.toPath()), weibo.statuses.get(0).pic);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertTrue(StartApp.screen(activity).contains("返回页"));
    }

    @Test
    public void weiboMistakesAnEmptyStatusAndAFailedSignIn() throws Exception {
        // With a cached token, the form is shown at once without any sign-in.
        Sina.sina_access_token = "cached";
        open(weiboPage("k1", null));
        EditText status = find(activity.getWindow().getDecorView(), EditText.class, null);
        lua("document:getElementsByName('w')[1]:setPropertyByName('link', 'M')"); // a later property: the same form stays
        // Identity, not equality: setting another property must not rebuild the form.
        assertTrue(status == find(activity.getWindow().getDecorView(), EditText.class, null));
        Button share = find(activity.getWindow().getDecorView(), Button.class, "分享");
        // An empty status is refused with a toast before anything is sent.
        status.setText("");
        share.performClick();
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        share.performClick(); // a double tap
        // After a refused share, both the share and cancel buttons stay usable.
        assertTrue(share.isEnabled() && find(activity.getWindow().getDecorView(), Button.class, "取消").isEnabled());
        StartApp.runLooper(1100);
        // 150 copies of one character, which is over the 140-character limit; the zero chars of
        // the new array are each replaced.
        status.setText(new String(new char[150]).replace('\0', '字'));
        share.performClick();
        assertEquals("微博内容不能超过140字", ShadowToast.getTextOfLatestToast());
        assertTrue(share.isEnabled());
        // Clearing the token and switching to key "k2" forces a new sign-in that the server
        // rejects; browse still sees the 302 redirect.
        Sina.sina_access_token = "";
        open(weiboPage("k2", null));
        browse();
        assertEquals(0, weibo.statuses.size());
        // The sign-in error shows the server's own message after the "授权异常：" prefix.
        assertTrue(StartApp.screen(activity).contains("授权异常：client id or secret is invalid"));
        assertTrue(StartApp.screen(activity).contains("返回页"));
    }

    @Test
    public void windowCloseSignsOutOfWeibo() {
        Sina.sina_access_token = "cached";
        // Allows every permission but throws on exit, so a System.exit reached from window:close()
        // ends in an exception instead of stopping the JVM; for the same reason LdoString's result
        // is not checked.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(java.security.Permission perm) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            Component.LUASTATE.LdoString("window:close()");
        } finally {
            // Always restored, so later tests run without the exit guard.
            System.setSecurityManager(null);
        }
        // Closing the window sets the token to null, not to an empty string.
        assertEquals(null, Sina.sina_access_token);
    }

    /** The host's device gets WeChat, of the API level that shares to the timeline. */
    private void installWeChat() {
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        // Registering the package is what makes the app see the messaging app as installed.
        shadowOf(activity.getPackageManager()).installPackage(wx);
        ((WXAPIFactory.NoAppWXAPI) EMPView.api).supportAPI = 0x21020001;
    }

    /**
     * Returns the last request the stub received, which is null before anything has been sent.
     */
    private static SendMessageToWX.Req sent() {
        return (SendMessageToWX.Req) ((WXAPIFactory.NoAppWXAPI) EMPView.api).lastReq;
    }

    @Test
    public void weChatSendsTextAndLinksToTimelineAndSession() {
        lua("weChat:sendText(\"timeline\", \"hello\")");
        // Without the package installed, the app only shows a toast and sends no request.
        assertEquals("请先安装微信.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, sent());
        installWeChat();
        lua("weChat:sendText(\"timeline\", \"hello\")");
        // "timeline" maps to WXSceneTimeline, and "friend" below maps to WXSceneSession.
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent().scene);
        assertEquals("hello", ((WXTextObject) sent().message.mediaObject).text);
        lua("weChat:sendLink(\"friend\", \"http://bank/a\", \"T\", \"D\")");
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent().scene);
        assertEquals("http://bank/a", ((WXWebpageObject) sent().message.mediaObject).webpageUrl);
        assertEquals("T", sent().message.title);
        // A link message carries a non-empty thumbnail even though the script gives none.
        assertTrue(sent().message.thumbData.length > 0);
    }

    @Test
    public void weChatTellsInstalledSupportAndLabelHeight() throws Exception {
        String page = "<html><head><style>.t{font-size:15px;width:100px;}</style></head><body><label type=\"gz\" class=\"t\" name=\"lbl\">账户余额</label>"
                + "<label name=\"out\"></label><script>function show() document:getElementsByName(\"out\")[1]:setPropertyByName("
                + "\"text\", weChat:isInstalled() .. \" \" .. weChat:getSupport() .. \" \" .. weChat:getLabelHeight(\"lbl\", \"0\")) end show()</script></body></html>";
        open(page);
        LPGZLabel lbl = (LPGZLabel) widget("lbl");
        int lines = lbl.stringArr_.length;
        // Expected height of the bank label: each line takes (int)(textSize × 3) >> 2, plus a
        // scaled 6 between lines and a scaled 4 overall. For example, with textSize 20 one line
        // takes 60 >> 2 = 15.
        float ph = lines * ((int) (lbl.getPaint().getTextSize() * 3) >> 2) + Utils.getScaledValueY(6) * (lines - 1) + Utils.getScaledValueY(4F);
        // Dividing by heightPixels / 480 brings the height back to the 480-high design scale that
        // getLabelHeight reports.
        float height = ph / (activity.getResources().getDisplayMetrics().heightPixels / 480f);
        String[] out = widget("out").getPropertyByName("text").split(" ");
        // Before the package is installed, both isInstalled and getSupport give false.
        assertEquals("false false", out[0] + " " + out[1]);
        assertEquals(height, Float.parseFloat(out[2]), 1e-3);
        installWeChat();
        lua("show()");
        assertTrue(widget("out").getPropertyByName("text").startsWith("true true "));
    }

    @Test
    public void weChatResultReachesThePageCallback() throws Exception {
        installWeChat();
        open("<html><body><label name=\"out\"></label><script>function shared(code) document:getElementsByName(\"out\")[1]"
                + ":setPropertyByName(\"text\", \"code \" .. code) end weChat:sendText(\"timeline\", \"hi\", \"shared\")</script></body></html>");
        // The intent carries a cancel response, the same way the messaging app would call back
        // WXEntryActivity.
        Intent resp = new Intent(activity, WXEntryActivity.class).putExtra("errCode", BaseResp.ErrCode.ERR_USER_CANCEL);
        // create() runs onCreate, which hands the result to the page's "shared" function; the page
        // then gets code 1 for the cancel, and the activity finishes itself.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, resp).create().get();
        assertEquals("code 1", widget("out").getPropertyByName("text"));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void cgbSendWeChatSharesAScreenshotOrOffersTheInstall() throws Exception {
        open("<html><body><div name=\"panel\"><label>账户余额 100.00</label></div></body></html>");
        lua("cgb:sendWeChat(\"panel\")");
        StartApp.runLooper(300);
        // Without the package, cgb:sendWeChat offers a download dialog and also shows a toast.
        assertTrue(StartApp.screen(activity).contains("您尚未安装微信，是否下载？"));
        assertEquals("未安装微信!!!", ShadowToast.getTextOfLatestToast());
        installWeChat();
        lua("cgb:sendWeChat(\"panel\")");
        StartApp.runLooper(300);
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent().scene);
        // With the package installed, the panel is sent as an image to a chat, and the image has
        // non-zero length.
        assertTrue(((WXImageObject) sent().message.mediaObject).imageData.length > 0);
    }

    @Test
    public void qqShareHandsTheShareToQQ() {
        // Argument order: target URL, title, summary, image URL, an address that is not checked
        // here, and the app name.
        lua("qqShare:shareToQQ(\"http://bank/t\", \"T\", \"S\", \"http://bank/i.png\", \"http://bank\", \"银行\")");
        Bundle p = EMPView.qqTen.lastParams;
        assertEquals("http://bank/t", p.getString("targetUrl"));
        assertEquals("T", p.getString("title"));
        assertEquals("S", p.getString("summary"));
        assertEquals("http://bank/i.png", p.getString("imageUrl"));
        assertEquals("银行", p.getString("appName"));
    }

    private static Component widget(String name) {
        // A linear scan of the app's widget list that returns the first widget whose name property
        // matches, and fails the test if none does.
        for (Object o : Component.VWIDGETARRAY) {
            if (name.equals(((Component) o).getPropertyByName("name"))) {
                return (Component) o;
            }
        }
        throw new AssertionError("no widget " + name);
    }
}
