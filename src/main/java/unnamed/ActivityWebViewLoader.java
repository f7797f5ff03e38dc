package unnamed;

import android.app.Activity;

import com.zalnolia.tools.ui.LPWebView;

/**
 * Holds a web view, its inner view and an activity; it has no behaviour of its own.
 */
public class ActivityWebViewLoader {

    final LPWebView owner;
    private final LPWebView.MyLPWebView innerWebView;
    private final Activity activity;

    public ActivityWebViewLoader(LPWebView owner, LPWebView.MyLPWebView webView, Activity activity) {
        this.owner = owner;
        this.innerWebView = webView;
        this.activity = activity;
    }
}
