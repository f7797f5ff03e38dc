/*
 * Shows a short toast with the text of the OfflinePrompt_1_Start asset constant, on the activity
 * of the held download.
 */
package unnamed;

import android.widget.Toast;

import com.zalnolia.tools.offstore.OffStoreDownload;
import com.zalnolia.tools.utils.Utils;

public class ShowStartPromptToastRunnable implements Runnable{
	
	final OffStoreDownload download;
	
	public ShowStartPromptToastRunnable(OffStoreDownload download) {
		this.download = download;
	}
	
	@SuppressWarnings("static-access")
	@Override
	public void run() {
		String prompt = Utils.getConstantStringFromAsset("OfflinePrompt_1" + "_Start");
		Toast.makeText(OffStoreDownload.getActivity(download), prompt, Toast.LENGTH_SHORT)
				.show();
	}

}
