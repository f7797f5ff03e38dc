/*
 * Shows the held alert dialog, meant for the UI thread, where dialogs must be shown.
 */
package unnamed;

import android.app.AlertDialog;

import com.zalnolia.tools.offstore.OffStoreDownload;

public class ShowDialogRunnable implements Runnable{
	
	final OffStoreDownload download;
	private final AlertDialog.Builder builder;
	
	public ShowDialogRunnable(OffStoreDownload download, AlertDialog.Builder builder) {
		this.download = download;
		this.builder = builder;
	}

	@Override
	public void run() {
		builder.show();
	}

}
