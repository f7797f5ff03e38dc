/*
 * Dismiss listener that releases EmpVideo's media player when the video dialog closes, skipping
 * the release when the player reference is null.
 */
package unnamed;

import android.content.DialogInterface;

import com.zalnolia.tools.ui.jsfunction.EmpVideo;

public class VideoDismissListener implements DialogInterface.OnDismissListener {

    final EmpVideo video;


    public VideoDismissListener(EmpVideo video) {
        this.video = video;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (EmpVideo.getMediaPlayer(video) != null) {
            EmpVideo.getMediaPlayer(video).release();
        }
    }
}
