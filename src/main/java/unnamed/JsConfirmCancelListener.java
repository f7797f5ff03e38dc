/*
 * Negative-button listener for the JavaScript confirm dialog from JsDialogChromeClient; cancelling
 * the JsResult makes the page's confirm() call return false.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsConfirmCancelListener implements DialogInterface.OnClickListener {

    final JsDialogChromeClient client;
    private final JsResult result;

    JsConfirmCancelListener(JsDialogChromeClient client, JsResult result) {
        this.client = client;
        this.result = result;
    }

    public void onClick(DialogInterface dialog, int which) {
        result.cancel();
    }
}
