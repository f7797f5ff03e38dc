/*
 * Background wait-dialog task that fetches one resource file and reports the outcome to an
 * optional Lua callback. run builds the URL from the download host, the path and the file name,
 * and stores the download's boolean outcome in result. onSuccess passes that result as the
 * callback's single argument, and onFailure passes false.
 */
package unnamed;

import android.text.TextUtils;

import com.zalnolia.tools.httpconnect.WaitDialog;
import com.zalnolia.tools.offstore.OffStoreDownload;
import com.zalnolia.tools.utils.Utils;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaObject;

public class LuaCallbackTask extends WaitDialog.Task {

	final OffStoreDownload download;
	private final String path;
	private final String fileName;
	private final LuaObject callback;
	/**
	 * One-slot argument array, filled just before each Lua call.
	 */
	Object[] callbackArgs = new Object[1];
	boolean result = false;

	public LuaCallbackTask(OffStoreDownload download, int id, String path,
			String fileName, LuaObject callback) {
		super(id);
		this.download = download;
		this.path = path;
		this.fileName = fileName;
		this.callback = callback;
	}

	@Override
	public void onFailure(WaitDialog loadingBox) {
		try {
			if (callback != null && callback.isFunction()) {
				callbackArgs[0] = false;
				callback.call(callbackArgs);
			}
		} catch (LuaException e) {
			Utils.printException(e);
		}
	}

	@Override
	public void onSuccess(WaitDialog loadingBox) {
		try {
			if (callback != null && callback.isFunction()) {
				callbackArgs[0] = result;
				callback.call(callbackArgs);
			}
		} catch (LuaException e) {
			Utils.printException(e);
		}
	}

	@Override
	public void run(WaitDialog loadingBox) throws Exception {
		// With an empty host nothing is fetched and result stays false, so onSuccess reports
		// false.
		if (!TextUtils.isEmpty(OffStoreDownload.getHost(download))) {
			OffStoreDownload.setOptionalDesc(download, download.getOptionalDescForJson());
			String s;
			// Keeps exactly one slash between path and file name; for example, path "res" and file
			// "a.zip" give host + "res/a.zip".
			if (!path.endsWith("/"))
				s = path + "/";
			else
				s = path;
			String url = OffStoreDownload.getHost(download) + s + fileName;
			result = OffStoreDownload.downloadResource(download, fileName, url, true);
		}
	}
}
