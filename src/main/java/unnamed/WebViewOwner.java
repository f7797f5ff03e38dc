package unnamed;

import com.zalnolia.tools.ui.LPWebView;

/**
 * Holds one web view reference; no behaviour of its own.
 */
public class WebViewOwner {

    final LPWebView owner;

    public WebViewOwner(LPWebView owner) {
        this.owner = owner;
    }
}
