/*
 * Runnable that runs a script fragment in the web view by loading it as a javascript: URL; for
 * example, script "cb(1)" loads "javascript:cb(1)". The EmpFile reference is kept but not read.
 */
package unnamed;

import com.zalnolia.tools.ui.LPWebView;
import com.zalnolia.tools.ui.jsfunction.EmpFile;

public class LoadUrlRunnable implements Runnable {

    final EmpFile file;
    private final LPWebView.MyLPWebView webView;
    private final String script;

    public LoadUrlRunnable(EmpFile file, LPWebView.MyLPWebView webView, String script) {
        this.file = file;
        this.webView = webView;
        this.script = script;
    }

    public void run() {
        this.webView.loadUrl("javascript:".concat(this.script));
    }
}
