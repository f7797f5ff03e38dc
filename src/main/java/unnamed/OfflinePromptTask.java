/*
 * Background task that refreshes offline resources and then tells the user. run parses the
 * download config and removes deleted resources. It downloads all resources only when the
 * must-update flag is "0" or "1". onSuccess acts only if the OfflinePrompt_ON asset constant is
 * "true". It then shows a non-cancelable notice dialog for flag "0", or posts a toast for flag
 * "1", both on the UI thread.
 */
package unnamed;

import android.app.AlertDialog;
import android.text.TextUtils;

import com.zalnolia.tools.httpconnect.WaitDialog;
import com.zalnolia.tools.offstore.OffStoreDownload;
import com.zalnolia.tools.utils.Utils;

public class OfflinePromptTask extends WaitDialog.Task {
	final OffStoreDownload download;

	public OfflinePromptTask(OffStoreDownload download, int id) {
		super(id);
		this.download = download;
	}

	@Override
	public void onSuccess(WaitDialog loadingBox) {
		// An empty flag means run skipped the download, so there is nothing to announce.
		if (TextUtils.isEmpty(OffStoreDownload.getMustUpdate(download)))return;
		String offlinePromptSwitch = Utils
				.getConstantStringFromAsset("OfflinePrompt_ON");
		if (TextUtils.isEmpty(offlinePromptSwitch)
				|| !offlinePromptSwitch.equalsIgnoreCase("true"))
			return;
		if (OffStoreDownload.getMustUpdate(download).equalsIgnoreCase("0")) {
			String content;
			AlertDialog.Builder builder = new AlertDialog.Builder(OffStoreDownload.getActivity(download));
			content = Utils.getConstantStringFromAsset("OfflinePrompt"
					+ "_0_End");
			builder.setTitle("提示").setMessage(content)
					.setCancelable(false)
					.setNegativeButton("确定", new PromptDismissListener(this));
			// The dialog is skipped when the activity is finishing, since a window can't be shown
			// on an activity that is going away.
			if (!OffStoreDownload.getActivity(download).isFinishing())
				OffStoreDownload.getActivity(download).runOnUiThread(
						new ShowPromptDialogRunnable(this, builder));

		} else if (OffStoreDownload.getMustUpdate(download).equalsIgnoreCase("1")) {
			OffStoreDownload.getActivity(download).runOnUiThread(
					new ShowEndPromptToastRunnable(this));
		}

	}

	@Override
	public void run(WaitDialog loadingBox) throws Exception {
		
		OffStoreDownload.parseDownloadConfig(download);
		OffStoreDownload.removeDeletedResources(download, OffStoreDownload.getDeletedResources(download));
		if (TextUtils.isEmpty(OffStoreDownload.getMustUpdate(download))
				|| (!OffStoreDownload.getMustUpdate(download).equalsIgnoreCase("0") && !OffStoreDownload
						.getMustUpdate(download).equalsIgnoreCase("1")))
			return;
		OffStoreDownload.downloadAllResources(download);
	}

}
