/*
 * Each method resolves the owner's EmpAudio at call time and forwards to it; calls that take a
 * callback name also pass the inner web view, while play, stop, pause, resume and dispose take
 * none. No method posts to the UI thread, so EmpAudio runs these on the thread WebView uses for
 * bridge calls.
 */
package unnamed;

import com.zalnolia.tools.ui.LPWebView;
import android.webkit.JavascriptInterface;

/**
 * The page script's EMPAudio object, played by the web view's EmpAudio.
 */
public class JsAudioInterface {

    final LPWebView owner;
    private final LPWebView.MyLPWebView innerWebView;

    public JsAudioInterface(LPWebView owner, LPWebView.MyLPWebView webView) {
        this.owner = owner;
        this.innerWebView = webView;
    }

    // 页面 JS 的 EMPAudio 对象 (Audio 包装见 LPWebView.addAudioInterface)

    @JavascriptInterface
    public void load(String path, String callBack) {
        LPWebView.getAudio(owner).load(innerWebView, path, callBack);
    }

    @JavascriptInterface
    public void play(int count) {
        // The count is passed through unchanged; no check is made on it here.
        LPWebView.getAudio(owner).play(count);
    }

    @JavascriptInterface
    public void stop() {
        LPWebView.getAudio(owner).stop();
    }

    @JavascriptInterface
    public void pause() {
        LPWebView.getAudio(owner).pause();
    }

    @JavascriptInterface
    public void resume() {
        LPWebView.getAudio(owner).resume();
    }

    @JavascriptInterface
    public void dispose() {
        LPWebView.getAudio(owner).dispose();
    }

    @JavascriptInterface
    public void getMaxVolume(String callBack) {
        // The volume getters return nothing to the calling script; a value can reach the page only
        // through the named callback, together with the inner web view passed here.
        LPWebView.getAudio(owner).getMaxVolume(innerWebView, callBack);
    }

    @JavascriptInterface
    public void getMinVolume(String callBack) {
        LPWebView.getAudio(owner).getMinVolume(innerWebView, callBack);
    }

    @JavascriptInterface
    public void getVolume(String callBack) {
        LPWebView.getAudio(owner).getVolume(innerWebView, callBack);
    }

    @JavascriptInterface
    public void setVolume(float volume, String callBack) {
        // The float is passed as the page gave it; no range check happens here.
        LPWebView.getAudio(owner).setVolume(innerWebView, volume, callBack);
    }
}
