/*
 * Asks the server for an offline resource update and prompts the user if one is offered. It builds
 * a form-style body from the client description, configured platform, screen size and app version,
 * encrypts it with the client key, and posts it to the configured server's resource update path.
 * The reply is decrypted with the server key and HTML-unescaped. A JSON reply not starting with a
 * message field is parsed and triggers the prompt; otherwise a failure toast is posted to the UI
 * thread. Any exception is printed and ends the run.
 */
package unnamed;

import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.zalnolia.tools.crypto.AESCipher;
import com.zalnolia.tools.httpconnect.HttpManager;
import com.zalnolia.tools.offstore.OffStoreDownload;
import com.zalnolia.tools.utils.Utils;

public class OfflineResourceDownloader implements Runnable
{
	final OffStoreDownload download;
	
	public OfflineResourceDownloader(OffStoreDownload download)
	{
		this.download = download;
	}
	
	@Override
	public void run()
	{
		try
		{
			
			Utils.LogD("OFFLINE", "......start downloadOfflineResource.");
	        String platform = Utils.getConfigStringFormAsset(OffStoreDownload.getActivity(download), "offstoreplatform");
	        DisplayMetrics dm = new DisplayMetrics();
	        OffStoreDownload.getActivity(download).getWindowManager().getDefaultDisplay().getMetrics(dm);
    	    int screenWidth = dm.widthPixels; // 屏幕宽（像素，如：480px）
    	    int screenHeight = dm.heightPixels; // 屏幕高（像素，如：800p）
    	    // Example: a 480 by 800 pixel screen yields the value 480*800.
    	    String resolution = new StringBuilder(String.valueOf(screenWidth)).append("*").append(String.valueOf(screenHeight)).toString();
        	    
    	    String desc = download.getClientDesc();
    	    StringBuffer data_param = new StringBuffer();
			data_param.append("desc=");
			// With no description the body starts desc=& so the key is still sent, empty.
			if(!TextUtils.isEmpty(desc))
			{
				data_param.append(Utils.escapeURIComponent(download.getPureDescJson(desc).toString())).append("&");
			}
			else
			{
				data_param.append("&");
			}
			// platform is appended as read from the asset config, without the URI escaping applied
			// to desc.
			data_param.append("platform").append("=").append(platform).append("&");
		   
			data_param.append("resolution").append("=").append(resolution).append("&");
			
			data_param.append("client-version").append("=").append(Utils.getVersionName(OffStoreDownload.getActivity(download)));
	      	Utils.printOutToConsole("offstoredown body===:" + data_param.toString());
	      	String body = AESCipher.encrypt( data_param.toString(), AESCipher.clientKey_, AESCipher.clientIv_ );
	      	HttpManager http = new HttpManager(OffStoreDownload.getActivity(download));
	      	// The URL ends with ? but carries no query; all parameters travel in the encrypted
	      	// body.
	      	String host = Utils.getConfigStringFormAsset(OffStoreDownload.getActivity(download), "SERVER_URI").concat("/ota/resource_update?");
	      	String result = (String)http.sendPostRequest(host, body, "application/json", null); 
	      	// A null or empty reply ends the run silently, without the failure toast.
	      	if(!TextUtils.isEmpty(result))
	      	{
	      		result = AESCipher.decrypt(result, AESCipher.serverKey_, AESCipher.serverIv_);
	      		String jsonStr =  Utils.insteadOfSpecillCharacter(Utils.unescapeHTML(result), true);
	      		// A null result or one beginning with {"message": goes to the failure toast
	      		// instead of the prompt.
	      		if(jsonStr != null && !jsonStr.trim().startsWith("{\"message\":"))
	      		{
	      			//server desc
	      			OffStoreDownload.parseServerDesc(download, jsonStr);
	      			//show download prompt
	      			OffStoreDownload.showPrompt(download);		
	      		}
	      		else
	      		{
	      			//toast download fail, try later
	      			OffStoreDownload.getActivity(download).runOnUiThread(new DownloadFailToastRunnable(this));
	      		}
	      	}
        }
        catch(Exception e)
	    {
        	Utils.printException(e);
		}
	}
	
}
