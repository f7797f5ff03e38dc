package unnamed;

import com.zalnolia.tools.ui.LPWebView;

/**
 * Holds a web view and its inner view; no behaviour.
 */
public class WebViewPairLink {

    final LPWebView owner;
    private final LPWebView.MyLPWebView innerWebView;

    public WebViewPairLink(LPWebView owner, LPWebView.MyLPWebView webView) {
        this.owner = owner;
        this.innerWebView = webView;
    }
}
