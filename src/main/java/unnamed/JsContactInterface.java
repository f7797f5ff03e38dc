/*
 * Both calls forward to the owner's EmpContact, looked up at call time, passing along the inner
 * web view and the activity stored at construction. Neither call posts to the UI thread, so
 * EmpContact receives them on the bridge thread.
 */
package unnamed;

import android.app.Activity;

import com.zalnolia.tools.ui.LPWebView;
import android.webkit.JavascriptInterface;

/**
 * The page script's contactTemp object, served by the web view's EmpContact.
 */
public class JsContactInterface {

    final LPWebView owner;
    private final LPWebView.MyLPWebView innerWebView;
    private final Activity activity;

    public JsContactInterface(LPWebView owner, LPWebView.MyLPWebView webView, Activity activity) {
        this.owner = owner;
        this.innerWebView = webView;
        this.activity = activity;
    }

    // 页面 JS 的 contactTemp 对象 (contact.add/open/delete 包装见 LPWebView.injectContactScript)

    @JavascriptInterface
    public void add(String firstName, String middleName, String lastName, String phoneNumber, String email,
            String address, String callBack) {
        // All six contact fields and the callback name go through in order with no checks, so null
        // or empty values reach EmpContact unchanged.
        LPWebView.getContact(owner).add(innerWebView, activity, firstName, middleName, lastName, phoneNumber, email,
                address, callBack);
    }

    @JavascriptInterface
    public void open(String callBack) {
        LPWebView.getContact(owner).open(innerWebView, activity, callBack);
    }
}
