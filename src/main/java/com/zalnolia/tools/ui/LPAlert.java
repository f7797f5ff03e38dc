/*
 * Builds a cancelable alert with the given title, message and one negative button, then posts a
 * ShowAlertRunnable to the activity's UI thread to show it.
 */
package com.zalnolia.tools.ui;

import android.app.Activity;
import android.app.AlertDialog;

import unnamed.AlertNoOpClickListener;
import unnamed.ShowAlertRunnable;

public class LPAlert {
    public static boolean ISEXIT = true;
    public void infoAlert(Activity activity, String title, CharSequence s) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Either way, the shared flag is true after this check.
        if (!ISEXIT) {
            ISEXIT = true;
        }
        builder.setTitle(title).setMessage(s).setCancelable(true).setNegativeButton("确定", new AlertNoOpClickListener(this));
        if (activity != null) {
            activity.runOnUiThread(new ShowAlertRunnable(this, activity, builder));
        }
    }
}
