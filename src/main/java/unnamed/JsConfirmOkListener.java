/*
 * Positive-button listener for the JavaScript confirm dialog from JsDialogChromeClient; confirming
 * the JsResult makes the page's confirm() call return true.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsConfirmOkListener implements DialogInterface.OnClickListener {

    final JsDialogChromeClient client;
    private final JsResult result;


    JsConfirmOkListener(JsDialogChromeClient client, JsResult result) {
        this.client = client;
        this.result = result;
    }

    public void onClick(DialogInterface dialog, int which) {
        result.confirm();
    }
}
