/*
 * WaitDialog task that registers the push token with the XMPP host over HTTP. run builds the
 * register URL from the host, a fixed port, the static token and fixed os and app values. It posts
 * with no body and keeps the reply. onSuccess then decrypts that reply with the server key when
 * mTlsVersion is at most TLS_VERSION_1_3.
 */
package unnamed;

import android.app.Activity;

import com.zalnolia.tools.androidpn.client.XmppManager;
import com.zalnolia.tools.clienthello.ClientHello;
import com.zalnolia.tools.crypto.AESCipher;
import com.zalnolia.tools.httpconnect.HttpManager;
import com.zalnolia.tools.httpconnect.WaitDialog;
import com.zalnolia.tools.utils.Utils;

public class PushRegisterTask extends WaitDialog.Task
{
	final XmppManager xmppManager;
    private final Activity activity;
    /**
     * Written by run and read by onSuccess.
     */
    String response = "";
    
	public PushRegisterTask(XmppManager xmppManager, int type, Activity activity)
	{
		super(type);
		this.xmppManager = xmppManager;
	    this.activity = activity;
	}
	
	@Override
	public void onFailure(WaitDialog dialog)
	{
		super.onFailure(dialog);
	}

	@Override
	public void onSuccess(WaitDialog dialog) 
	{
		super.onSuccess(dialog);
        try
        {
        	if(response != null)
        	{
    			// When mTlsVersion is above TLS_VERSION_1_3, the reply is used as received.
    			if (ClientHello.mTlsVersion <= ClientHello.TLS_VERSION_1_3)
    				response = AESCipher.decrypt(response, AESCipher.serverKey_, AESCipher.serverIv_);

    			if(response.equals("ok")){
    			}
            }
        }catch(Exception e)
        {
           e.printStackTrace();
        }
	}
	 
	@Override
	public void run(WaitDialog dialog) throws Exception
	{
		// The token is appended unescaped; when set by RegisterPacketListener it has the form
		// user@host/clientId.
		String host = "http://".concat(XmppManager.getHost(xmppManager)).concat(":")
				.concat(String.valueOf(4002)).concat("/push/register?")
				.concat("token=").concat(XmppManager.token)
				.concat("&os=").concat("android")
				.concat("&app=").concat("ebank");
		Utils.printOutToConsole("host=" + host);
		HttpManager http = new HttpManager(activity);
		// A null reply leaves response null, which onSuccess checks before decrypting.
		response = (String)http.sendPostRequest(host, null, this, null, null); 
	}
}
