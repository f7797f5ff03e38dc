/*
 * Button listener for the JavaScript alert dialog built by JsDialogChromeClient; confirming the
 * JsResult lets the page's blocked alert() call return.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsAlertOkListener implements DialogInterface.OnClickListener {

    final JsDialogChromeClient client;
    private final JsResult result;

    JsAlertOkListener(JsDialogChromeClient client, JsResult result) {
        this.client = client;
        this.result = result;
    }

    public void onClick(DialogInterface dialog, int which) {
        result.confirm();
    }
}
