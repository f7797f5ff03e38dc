/*
 * Asks the server which offline resources to update and passes its answer to a Lua callback. run
 * waits until the download is enabled. It then builds a form body from the client description,
 * platform, screen resolution and app version. The body is encrypted with the client key and IV
 * and posted to SERVER_URI + "/ota/resource_update?". A reply that decrypts to null or to a JSON
 * "message" object gets a failure toast. Otherwise the description is stored and the callback
 * receives it with the must-update flag.
 */
package unnamed;

import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.zalnolia.tools.crypto.AESCipher;
import com.zalnolia.tools.httpconnect.HttpManager;
import com.zalnolia.tools.offstore.OffStoreDownload;
import com.zalnolia.tools.utils.Utils;

import org.json.JSONObject;
import org.keplerproject.luajava.LuaObject;

public class ResourceUpdateRequestRunnable implements Runnable {
	final OffStoreDownload download;
	private final LuaObject callback;

	public ResourceUpdateRequestRunnable(OffStoreDownload download,
			LuaObject callback) {
		this.download = download;
		this.callback = callback;
	}

	@Override
	public void run() {
		try {
			Utils.LogD("OFFLINE", "......start download.");
			// Polls once a second while PreOfflineResourceTask holds the lock. This blocks the
			// calling thread, so the runnable belongs on a background thread.
			while (!OffStoreDownload.isEnabled(download))
				Thread.sleep(1000);
			Utils.LogD("OFFLINE", "......start download now.");
			// 请求服务器开始下载离线资源
			String offstoreplatform = Utils.getConfigStringFormAsset(
					OffStoreDownload.getActivity(download), "offstoreplatform");
			DisplayMetrics dm = new DisplayMetrics();
			OffStoreDownload.getActivity(download).getWindowManager().getDefaultDisplay()
					.getMetrics(dm);
			String platform = offstoreplatform;
			// Resolution is width*height in pixels, for example "1080*1920".
			String resolution = String.valueOf(dm.widthPixels) + "*"
					+ String.valueOf(dm.heightPixels);
			String desc = download.getClientDesc();
			StringBuffer bodyBuffer = new StringBuffer();
			bodyBuffer.append("desc=");
			// An empty description still sends the key with no value, giving "desc=&platform=...".
			if (!TextUtils.isEmpty(desc))
				bodyBuffer.append(
						Utils.escapeURIComponent(download.getPureDescJson(desc)
								.toString())).append("&");
			else
				bodyBuffer.append("&");
			bodyBuffer.append("platform=").append(platform).append("&");
			bodyBuffer.append("resolution=").append(resolution).append("&");
			bodyBuffer.append("client-version=").append(
					Utils.getVersionName(OffStoreDownload.getActivity(download)));
			String body = bodyBuffer.toString();
			Utils.printOutToConsole("offstoredown body===:" + body);
			String bodyEncrypt = AESCipher.encrypt(body, AESCipher.clientKey_,
					AESCipher.clientIv_);

			HttpManager manager = new HttpManager(OffStoreDownload.getActivity(download));
			String url = Utils.getConfigStringFormAsset(
					OffStoreDownload.getActivity(download), "SERVER_URI")
					.concat("/ota/resource_update?");
			Object response = manager.sendPostRequest(url, bodyEncrypt,
					"application/json", null);
			// An empty or null response skips both the toast and the callback.
			if (!TextUtils.isEmpty((String) response)) {
				String result = Utils.unescapeHTML(AESCipher.decrypt(
						(String) response, AESCipher.serverKey_,
						AESCipher.serverIv_));
				result = Utils.insteadOfSpecillCharacter(result, true);
				if (result == null
						|| result.trim().startsWith("{\"message\":")) {
					OffStoreDownload.getActivity(download).runOnUiThread(
							new ResourceUpdateFailToastRunnable(this));
				} else {
					// The server description is parsed and stored only when the callback is a Lua
					// function.
					if (callback != null && callback.isFunction()) {
						JSONObject json = download.getPureDescJson(result);
						OffStoreDownload.parseServerDesc(download, result);// 存储服务器返回的描述文件
						Object[] args = { json.toString(),
								OffStoreDownload.getMustUpdate(download) };
						callback.call(args);
					}
				}
			}
		} catch (Exception e) {
			Utils.printException(e);
		}
	}
}
