/*
 * Chrome client that replaces WebView's default alert and confirm boxes with non-cancelable
 * AlertDialogs on the given activity. Returning true tells WebView the dialog is handled, so the
 * page waits until a button listener confirms or cancels the JsResult; setCancelable(false) keeps
 * the back key from closing the dialog without resolving it.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.zalnolia.tools.ui.LPWebView;

public class JsDialogChromeClient extends WebChromeClient {

    final LPWebView webView;
    private final Activity activity;

    public JsDialogChromeClient(LPWebView webView, Activity activity) {
        this.webView = webView;
        this.activity = activity;
    }

    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(activity).setTitle("提示").setMessage(message).setCancelable(false).setPositiveButton(17039370, new JsAlertOkListener(this, result)).show();
        return true;
    }

    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(activity).setTitle("提示").setMessage(message).setCancelable(false).setPositiveButton(17039370, new JsConfirmOkListener(this, result)).setNegativeButton(17039360, new JsConfirmCancelListener(this, result)).show();
        return true;
    }
}
