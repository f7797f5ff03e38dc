/*
 * Dialog button listener that restarts the held download in the background on click, whichever
 * button it is attached to.
 */
package unnamed;

import android.content.DialogInterface;

import com.zalnolia.tools.offstore.OffStoreDownload;

public class DownloadRetryListener implements DialogInterface.OnClickListener{
	
	final OffStoreDownload download;
	
	public DownloadRetryListener(OffStoreDownload download) {
		this.download = download;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		OffStoreDownload.startBackgroundDownload(download);
	}

}
