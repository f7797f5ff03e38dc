/*
 * Exposes QQ sharing to Lua: the constructor publishes this object as the global luaqqShare and
 * defines a qqShare table whose shareToQQ method forwards to it. The Java side packs the arguments
 * into a Bundle and passes it to the shared QQ client on EMPView, together with a listener that
 * only logs completion, error or cancel to the console.
 */
package com.zalnolia.luafuction;

import android.os.Bundle;

import com.dalvanor.sme.ConfigManager;
import com.dalvanor.sme.EMPView;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;
import org.keplerproject.luajava.LuaState;

public class LuaQQShare {
	 
	public LuaQQShare(){
		try {
			Component.LUASTATE.pushObjectValue(this);
			Component.LUASTATE.setGlobal("luaqqShare");
			
			String luahead = "qqShare = {};";
			String luafc1 = "function qqShare:shareToQQ(targetUrl,title,summary,imageUrl,siteUrl,appName) return luaqqShare:shareToQQ(targetUrl,title,summary,imageUrl,siteUrl,appName) end;";
			Component.LUASTATE.gc(LuaState.LUA_GCCOLLECT,0);
			Component.LUASTATE.LdoString(luahead.concat(luafc1));
		} catch (Exception e) {
			Utils.printException(e);
		}
	}
	
	public void checkStatus(){
		
	}
	
	/**
	 * Each argument is concatenated with an empty string, so a null arrives as the text "null"
	 * rather than a missing key; siteUrl is accepted but not put in the bundle.
	 */
	public void shareToQQ(String targetUrl,String title,String summary,String imageUrl,String siteUrl,String appName){
		Bundle bundle = new Bundle();
		bundle.putString("targetUrl", targetUrl+"");
		bundle.putString("title", title+"");
		bundle.putString("summary", summary+"");
		bundle.putString("imageUrl", imageUrl+"");
		bundle.putString("appName", appName+"");
		doShareToQQ(bundle);
	}
	
	private void doShareToQQ(Bundle params){
		// The share is started against the current activity held by ConfigManager.
		EMPView.qqTen.shareToQQ(ConfigManager.currentView_, params, new BaseUiListener(){
			@Override
			protected void doComplete(JSONObject values) {
				Utils.printOutToConsole("shareToQQ: onComplete");
			}
			@Override
			public void onError(UiError e) {
				Utils.printOutToConsole("shareToQQ: onError" + " code:" + e.errorCode + ", msg:"
								+ e.errorMessage + ", detail:" + e.errorDetail);
			}
			@Override
			public void onCancel() {
				Utils.printOutToConsole("shareToQQ: onCancel");
			}
		});
	}
	
	/**
	 * onComplete calls the overridable doComplete and then logs the raw response; the anonymous
	 * subclass in doShareToQQ replaces doComplete, onError and onCancel with shorter log lines.
	 */
	private class BaseUiListener implements IUiListener {
		
		public void onComplete(JSONObject response) {
			doComplete(response);
			Utils.printOutToConsole("***QQ分享***" + response);
		}

		protected void doComplete(JSONObject values) {
			Utils.printOutToConsole("***QQ分享***" + values);
		}

		public void onError(UiError e) {
			Utils.printOutToConsole("***QQ分享***" + e);
		}

		public void onCancel() {
			Utils.printOutToConsole("***QQ分享***" + "取消");
		}
	}
}
