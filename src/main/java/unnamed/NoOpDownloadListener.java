/*
 * Dialog button listener holding a download that ignores the click, leaving the dialog's own
 * dismissal as its only effect.
 */
package unnamed;

import android.content.DialogInterface;

import com.zalnolia.tools.offstore.OffStoreDownload;

public class NoOpDownloadListener implements DialogInterface.OnClickListener{
	
	final OffStoreDownload download;
	
	public NoOpDownloadListener(OffStoreDownload download) {
		this.download = download;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {}

}
