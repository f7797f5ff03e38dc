/*
 * Keeps a reference to the owning LPWebView and declares no methods.
 */
package unnamed;

import com.zalnolia.tools.ui.LPWebView;

public class JsSystemInterface {

    final LPWebView owner;

    public JsSystemInterface(LPWebView owner) {
        this.owner = owner;
    }
}
