/*
 * Each method looks the accelerometer up on the owner at call time, so calls act on whatever
 * instance the owner holds then; setListener is the only call that passes the inner web view along
 * with the callback name.
 */
package unnamed;

import com.zalnolia.tools.ui.LPWebView;
import android.webkit.JavascriptInterface;

/**
 * The page script's accelerometer object, served by the web view's EmpAccelerometer.
 */
public class JsAccelerometerInterface {

    final LPWebView owner;
    private final LPWebView.MyLPWebView innerWebView;

    public JsAccelerometerInterface(LPWebView owner, LPWebView.MyLPWebView webView) {
        this.owner = owner;
        this.innerWebView = webView;
    }

    // 页面 JS 的 accelerometer 对象

    @JavascriptInterface
    public void setListener(String callBack) {
        // Bridge methods run on the thread WebView uses for JavascriptInterface calls, not the UI
        // thread, and none of these methods posts anywhere.
        LPWebView.getAccelerometer(owner).setListener(innerWebView, callBack);
    }

    @JavascriptInterface
    public void startAccelerometer() {
        LPWebView.getAccelerometer(owner).startAccelerometer();
    }

    @JavascriptInterface
    public void setAccelerometerInterval(float time) {
        LPWebView.getAccelerometer(owner).setAccelerometerInterval(time);
    }

    @JavascriptInterface
    public void stopAccelerometer() {
        LPWebView.getAccelerometer(owner).stopAccelerometer();
    }
}
