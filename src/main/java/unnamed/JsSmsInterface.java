/*
 * Holds an owner and an inner web view but declares no methods, so it offers page script nothing
 * to call.
 */
package unnamed;

import com.zalnolia.tools.ui.LPWebView;

public class JsSmsInterface {

    final LPWebView owner;
    private final LPWebView.MyLPWebView innerWebView;

    public JsSmsInterface(LPWebView owner, LPWebView.MyLPWebView webView) {
        this.owner = owner;
        this.innerWebView = webView;
    }
}
