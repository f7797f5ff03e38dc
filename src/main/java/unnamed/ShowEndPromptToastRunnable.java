/*
 * Shows a short toast with the OfflinePrompt_1_End asset constant on the download's activity;
 * OfflinePromptTask posts it after a flag "1" update.
 */
package unnamed;

import android.widget.Toast;

import com.zalnolia.tools.offstore.OffStoreDownload;
import com.zalnolia.tools.utils.Utils;

class ShowEndPromptToastRunnable implements Runnable{
	final OfflinePromptTask task;
	ShowEndPromptToastRunnable(OfflinePromptTask task) {
		this.task = task;
	}
	@Override
	public void run() {
		String prompt = Utils.getConstantStringFromAsset("OfflinePrompt_"
				+ "1" + "_End");
		Toast.makeText(OffStoreDownload.getActivity(task.download), prompt,
				Toast.LENGTH_SHORT).show();
	}
}
