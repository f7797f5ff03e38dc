package unnamed;

import com.zalnolia.tools.ui.LPWebView;

/**
 * Holds one web view reference; no behaviour of its own.
 */
public class WebViewHolder {

    final LPWebView owner;

    public WebViewHolder(LPWebView owner) {
        this.owner = owner;
    }
}
