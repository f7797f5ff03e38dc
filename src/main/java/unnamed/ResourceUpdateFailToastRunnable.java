/*
 * Shows a short toast saying the offline download failed, on the activity of the request's
 * download.
 */
package unnamed;

import android.widget.Toast;

import com.zalnolia.tools.offstore.OffStoreDownload;

class ResourceUpdateFailToastRunnable implements Runnable{
	final ResourceUpdateRequestRunnable task;
	ResourceUpdateFailToastRunnable(ResourceUpdateRequestRunnable task) {
		this.task = task;
	}
	@Override
	public void run() {
		Toast.makeText(OffStoreDownload.getActivity(task.download), "离线下载失败!", Toast.LENGTH_SHORT).show();
	}
}
