package unnamed;

import android.app.Activity;

import com.zalnolia.tools.ui.LPWebView;
import android.webkit.JavascriptInterface;

/**
 * The page script's geolocation object, served by the web view's EmpGPS.
 */
public class JsGeolocationInterface {

    final LPWebView owner;
    private final LPWebView.MyLPWebView innerWebView;
    private final Activity activity;

    public JsGeolocationInterface(LPWebView owner, LPWebView.MyLPWebView webView, Activity activity) {
        this.owner = owner;
        this.innerWebView = webView;
        this.activity = activity;
    }

    /** 页面 JS 的 geolocation.getCurrentLocation(callback, radius): callback(0, Position); 在界面线程里回调 */
    @JavascriptInterface
    public void getCurrentLocation(final String callBack, final double radius) {
        // The request is moved to the UI thread, so the JS call returns before it starts. radius
        // is passed through unchanged.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                LPWebView.getGps(owner).getCurrentLocation(innerWebView, activity, callBack, radius);
            }
        });
    }
}
