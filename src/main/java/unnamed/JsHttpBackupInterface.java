/*
 * Holds an owner and an inner web view but declares no methods, so it offers page script nothing
 * to call.
 */
package unnamed;

import com.zalnolia.tools.ui.LPWebView;

public class JsHttpBackupInterface {

    final LPWebView owner;
    private final LPWebView.MyLPWebView innerWebView;

    public JsHttpBackupInterface(LPWebView owner, LPWebView.MyLPWebView webView) {
        this.owner = owner;
        this.innerWebView = webView;
    }
}
