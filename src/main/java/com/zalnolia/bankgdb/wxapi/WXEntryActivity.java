/*
 * Receives WeChat SDK callbacks: onCreate passes the launching intent to EMPView.api, which
 * dispatches back to onReq or onResp on this activity. onResp turns the response code into a local
 * result, runs the Lua callback named in LuaWXShare.WXCallback_ with it, and then closes the
 * activity.
 */
package com.zalnolia.bankgdb.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.dalvanor.sme.EMPView;
import com.zalnolia.luafuction.LuaWXShare;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity  implements IWXAPIEventHandler{

		/**
		 * Result values passed to Lua: success, cancel and denial keep their own codes, and any
		 * other SDK code becomes -1.
		 */
		int ERR_OK = 0; //用户同意
		int ERR_USER_CANCEL = 1;  //用户取消
		int ERR_AUTH_DENIED = 2; //用户拒绝授权 
		int ERR_UNKNOWN = -1;
 
    	@Override  
    	public void onCreate(Bundle savedInstanceState) {  
        	super.onCreate(savedInstanceState);  
        	EMPView.api.handleIntent(getIntent(), this);
    	}  	
    	
	@Override
	public void onReq(BaseReq req) {
		switch (req.getType()) {
		default:
			return;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		int result;
		switch (resp.errCode) { 
		
		case BaseResp.ErrCode.ERR_AUTH_DENIED:  
			result = ERR_AUTH_DENIED;
			break; 
			
		case BaseResp.ErrCode.ERR_USER_CANCEL:  
			result = ERR_USER_CANCEL; 
			break;  

		case BaseResp.ErrCode.ERR_OK:  
			result = ERR_OK; 
			break;

		default:
			result = ERR_UNKNOWN;
			break;
		}
		// For a callback named onShare, a cancelled share runs the Lua chunk onShare(1).
		responseCallback(result);
		finish();
    }
 
    public void responseCallback(final int result) {  
		Utils.printOutToConsole("微信分享结果--->" + result);
		if (LuaWXShare.WXCallback_ != null) {
			Component.LUASTATE.LdoString(LuaWXShare.WXCallback_ + "(" + String.valueOf(result) + ")");
		}
        	
    }  
}
