/*
 * Shows a prepared alert dialog only if its activity is not finishing; showing a dialog for a
 * finishing activity can throw a BadTokenException.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

import com.zalnolia.tools.ui.LPAlert;

/**
 * 在Activity未结束时弹出LPAlert对话框
 *
 */
public class ShowAlertRunnable implements Runnable {
    final LPAlert alert;
    private final Activity activity;
    private final AlertDialog.Builder builder;

    public ShowAlertRunnable(LPAlert alert, Activity activity, AlertDialog.Builder builder) {
        this.alert = alert;
        this.activity = activity;
        this.builder = builder;
    }

    public void run() {
        if (!activity.isFinishing()) {
            builder.show();
        }
    }
}
