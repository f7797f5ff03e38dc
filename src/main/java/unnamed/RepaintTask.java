/*
 * Timer task that makes the progress spinner view redraw each time it fires; postInvalidate is
 * used because the timer thread is not the UI thread.
 */
package unnamed;

import com.zalnolia.tools.ui.LPProgressDialog;

import java.util.TimerTask;

/**
 * 界面刷新线程
 *
 */
public class RepaintTask extends TimerTask {
    final LPProgressDialog.ProgressSpinnerView progressOwner;

    public RepaintTask(LPProgressDialog.ProgressSpinnerView progressOwner) {
        this.progressOwner = progressOwner;
    }

    @Override
    public void run() {
        progressOwner.postInvalidate();
    }
}
