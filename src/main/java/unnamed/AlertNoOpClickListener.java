/*
 * Dialog click listener for an LPAlert whose click handler does nothing; the stored alert is not
 * read by it.
 */
package unnamed;

import android.content.DialogInterface;

import com.zalnolia.tools.ui.LPAlert;

public class AlertNoOpClickListener implements DialogInterface.OnClickListener {

    final LPAlert alert;

    public AlertNoOpClickListener(LPAlert alert) {
        this.alert = alert;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
