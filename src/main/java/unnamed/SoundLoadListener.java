/*
 * Load listener that plays EmpAudio's soundId once the pool reports a load with status 0, using
 * the stored value as the loop count; any nonzero status plays nothing.
 */
package unnamed;

import android.media.SoundPool;

import com.zalnolia.tools.ui.jsfunction.EmpAudio;

public class SoundLoadListener implements SoundPool.OnLoadCompleteListener {

    final EmpAudio audio;
    private final int callback;

    public SoundLoadListener(EmpAudio audio, int callback) {
        this.audio = audio;
        this.callback = callback;
    }

    public void onLoadComplete(SoundPool soundPool, int id, int result) {
        if (result == 0) {
            audio.soundPool.play(audio.soundId, 1.0f, 1.0f, 1, callback, 1.0f);
        }
    }
}
