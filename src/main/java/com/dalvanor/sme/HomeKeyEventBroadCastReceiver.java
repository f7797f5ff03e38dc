package com.dalvanor.sme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalnolia.luafuction.LuaWindow;
import com.zalnolia.tools.utils.Utils;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaObject;

/**
 * Home 键监听: window:setPhysicalkeyListener("home", fn) 注册本接收器 (ACTION_CLOSE_SYSTEM_DIALOGS),
 * 按下 Home 键时调用 Lua 回调.
 */
public class HomeKeyEventBroadCastReceiver extends BroadcastReceiver {

	static final String SYSTEM_REASON = "reason";
	static final String SYSTEM_HOME_KEY = "homekey";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The same broadcast also comes for the recent-apps key and other system dialogs; only
		// the reason "homekey" runs the callback.
		if (!SYSTEM_HOME_KEY.equals(intent.getStringExtra(SYSTEM_REASON)) || LuaWindow.keyHash_ == null)
			return;
		// The broadcast is ignored when no Lua callback is registered under HOMESTR. A Lua error
		// is only logged.
		LuaObject function = LuaWindow.keyHash_.get(LuaWindow.HOMESTR);
		if (function != null) {
			try {
				function.call(null, 0);
			} catch (LuaException e) {
				Utils.printException(e);
			}
		}
	}
}
