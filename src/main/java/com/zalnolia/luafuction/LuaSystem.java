/*
 * Exposes device information and URL opening to Lua through the system table and the global
 * luasystem. getInfo maps a key string to a value from the telephony service or from Utils, and
 * openURL starts a view intent for a limited set of URL schemes. The telephony manager is fetched
 * once from the current activity at construction and reused by getEnvironment and getDeviceId.
 */
package com.zalnolia.luafuction;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.dalvanor.sme.ConfigManager;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaState;

public class LuaSystem{
	
	private String DEVICEID = "deviceID";
	private String NAME = "name";
	private String MODEL = "model";
	private String ENVIRONMENT = "environment";
	private String PLATFORM = "platform";
	private String VERSION = "version";
	private TelephonyManager telephonyManager;
	
	public LuaSystem(){
		telephonyManager = (TelephonyManager)ConfigManager.currentView_.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			Component.LUASTATE.pushObjectValue(this);
			Component.LUASTATE.setGlobal("luasystem");
			String luahead = "system = {}; ";
			String luafc1 = "function system:getInfo(name) local a1 = luasystem:getInfo(name); return a1; end;";
			String luafc_open = "function system:openURL(url) luasystem:openURL(url); end;";
			Component.LUASTATE.gc(LuaState.LUA_GCCOLLECT,0);
			Component.LUASTATE.LdoString(luahead.concat(luafc1).concat(luafc_open));
		} catch (LuaException e) {
			Utils.printException(e);
		}
	}
	
	public void openURL(Object parmars){
		// String.valueOf never returns null, so a nil argument becomes the text "null" and fails
		// the prefix test.
		String url = String.valueOf(parmars);
		// Only http:, tel: and mailto: URLs are opened; https and any other scheme are ignored
		// without notice.
		if(url != null && (url.startsWith("http://") || url.startsWith("tel:") || url.startsWith("mailto:"))){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri = Uri.parse(url);  
			intent.setData(uri);  
			ConfigManager.currentView_.startActivity(intent);  
		}
	}
	
	/**
	 * Non-string arguments and unknown keys fall through and return null.
	 */
	public Object getInfo(Object parmars){
		Object result = null;
		if(parmars instanceof String){
			String name = (String)parmars;
			if(DEVICEID.equals(name)){
				result = getDeviceId();
			} else if(NAME.equals(name)){
				result = Utils.getName();
			} else if(MODEL.equals(name)){
				result = Utils.getModel();
			} else if(ENVIRONMENT.equals(name)){
				result = getEnvironment();
			} else if(PLATFORM.equals(name)){
				result = Utils.getPlayform();
			} else if(VERSION.equals(name)){
				result = Utils.getVersion();
			} 
		}
		return result;
	}
	
	private String getEnvironment(){
		String deviceId = telephonyManager.getDeviceId();
	    // A device ID equal to the fifteen-zero string reports "simulator"; any other value,
	    // including null, reports "device".
	    boolean isEmulator = "000000000000000".equalsIgnoreCase(deviceId);
	    return isEmulator?"simulator":"device";
	}
	
	private String getDeviceId(){
		return telephonyManager.getDeviceId();
	}
}
