/*
 * Installs offline resources bundled in the app's "offlines" assets folder. run locks the download
 * with setEnabled(false). For each resource key in the config JSON that names a bundled asset
 * whose SHA-1 matches its rev, it unzips zip files and stores other files as they are. onSuccess
 * also saves the ISNEED_HANDLEPRERESOURCE flag as "YES". Both callbacks then unlock the download
 * and check the isUpdateOfflineRes config. When it is "true", they either start the offline
 * download or, while the client key or IV is missing, mark it to run after TLS.
 */
package unnamed;

import android.text.TextUtils;

import com.zalnolia.tools.crypto.AESCipher;
import com.zalnolia.tools.datastorage.PackageManagerAndroid;
import com.zalnolia.tools.httpconnect.WaitDialog;
import com.zalnolia.tools.offstore.OffStoreDownload;
import com.zalnolia.tools.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class PreOfflineResourceTask extends WaitDialog.Task {
	final OffStoreDownload download;
	private final String configJson;

	public PreOfflineResourceTask(OffStoreDownload download,int id, String configJson) {
		super(id);
		this.download = download;
		this.configJson = configJson;
	}

	@Override
	public void onFailure(WaitDialog loadingBox) {
		Utils.LogD("OFFLINE", "......fail handle pre offline resources.");
		// Unlocks even on failure, so the polling loop in ResourceUpdateRequestRunnable can go on.
		OffStoreDownload.setEnabled(download, true);
		String isUpdateOfflineRes = Utils
				.getConfigStringFormAsset(OffStoreDownload.getActivity(download),
						"isUpdateOfflineRes");
		if (TextUtils.isEmpty(isUpdateOfflineRes)
				|| !isUpdateOfflineRes.equalsIgnoreCase("true"))
			return;
		// The update request is encrypted with the client key and IV, so without them it is
		// deferred until after TLS.
		if (AESCipher.clientKey_ == null || AESCipher.clientIv_ == null)
			download.setNeedUpdateOfflinesAfterTls(true);
		else
			download.downloadOfflineResource();
	}

	@Override
	public void onSuccess(WaitDialog loadingBox) {
		// write mark of handle pre offline resources
		PackageManagerAndroid.ANDROIDDB.save("ISNEED_HANDLEPRERESOURCE", "YES");
		Utils.LogD("OFFLINE", "......success handle pre offline resources.");
		OffStoreDownload.setEnabled(download, true);
		String isUpdateOfflineRes = Utils
				.getConfigStringFormAsset(OffStoreDownload.getActivity(download),
						"isUpdateOfflineRes");
		if (TextUtils.isEmpty(isUpdateOfflineRes)
				|| !isUpdateOfflineRes.equalsIgnoreCase("true"))
			return;
		if (AESCipher.clientKey_ == null || AESCipher.clientIv_ == null)
			download.setNeedUpdateOfflinesAfterTls(true);
		else
			download.downloadOfflineResource();
	}

	@Override
	public void run(WaitDialog loadingBox) throws Exception {
		Utils.LogD("OFFLINE", "......start handle pre offline resources.");
		// set lock for handle pre offline resources;
		OffStoreDownload.setEnabled(download, false);

		// "offlines/" minus its trailing slash gives the folder name "offlines" that
		// AssetManager.list expects.
		String[] offlineList = Utils
				.getActivity()
				.getAssets()
				.list("offlines/".substring(0,
						"offlines/".length() - 1));
		// No bundled files, or no "resources" key, ends run normally without touching any
		// resource.
		if (offlineList == null || offlineList.length < 1)
			return;
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < offlineList.length; i++) {
			list.add(offlineList[i]);
		}
		JSONObject desc = new JSONObject(configJson);
		if (!desc.has("resources"))
			return;
		OffStoreDownload.setClientDesc(download, download.getClientDescForJson());
		JSONObject resources = desc.getJSONObject("resources");
		Iterator<?> it = resources.keys();
		while (it.hasNext()) {
			// 预置资源的SHA1与描述中的rev一致时才处理
			String name = (String) it.next();
			if (list.contains(name)) {
				byte[] data = Utils
						.getFromAsset("offlines/" + name);
				// A listed asset that can't be read aborts run with an exception.
				if (data == null)
					throw new Exception();
				
				String sha1 = Utils.getSHA1(data);
				String rev = resources.getJSONObject(name).getString("rev");
				if (OffStoreDownload.comparedSHA1(name, sha1, rev)) {
					// The type is judged from the file name alone: "zip" goes to unZip through an
					// in-memory stream, and anything else goes to normal with the raw bytes.
					if (Utils.getMIMEType(new File(name)).equalsIgnoreCase(
							"zip")) {
						download.unZip(resources, name, new ByteArrayInputStream(data),
								false);
					} else
						download.normal(resources, name, data, false);
				}
			}

		}
	}

}
