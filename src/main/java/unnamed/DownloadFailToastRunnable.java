/*
 * Shows a short toast saying the offline download failed, on the activity of the held downloader's
 * download.
 */
package unnamed;

import android.widget.Toast;

import com.zalnolia.tools.offstore.OffStoreDownload;

class DownloadFailToastRunnable implements Runnable{
	final OfflineResourceDownloader download;
	DownloadFailToastRunnable(OfflineResourceDownloader download) {
		this.download = download;
	}
	@Override
	public void run() {
		Toast.makeText(OffStoreDownload.getActivity(download.download), "离线下载失败!", Toast.LENGTH_SHORT).show();
	}
}
