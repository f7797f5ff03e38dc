/*
 * Shows a short toast with the text of the OfflinePrompt_-1 asset constant, on the activity of the
 * held download.
 */
package unnamed;

import android.widget.Toast;

import com.zalnolia.tools.offstore.OffStoreDownload;
import com.zalnolia.tools.utils.Utils;

public class ShowOfflinePromptToastRunnable implements Runnable{
	
	final OffStoreDownload download;
	
	public ShowOfflinePromptToastRunnable(OffStoreDownload download) {
		this.download = download;
	}
	
	@SuppressWarnings("static-access")
	@Override
	public void run() {
		String prompt2 = Utils.getConstantStringFromAsset("OfflinePrompt_-1");
		Toast.makeText(OffStoreDownload.getActivity(download),
				prompt2, Toast.LENGTH_SHORT).show();
	}

}
