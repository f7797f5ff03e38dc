/*
 * Exposes screen facts to Lua as a screen table whose methods call this object through the global
 * luascreen. Width and height return values cached on Component, dpi is read fresh from the
 * current activity's default display on each call, and reflash invalidates that activity's decor
 * view.
 */
package com.zalnolia.luafuction;

import android.util.DisplayMetrics;

import com.dalvanor.sme.ConfigManager;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

import org.keplerproject.luajava.LuaState;

public class LuaScreen{
	
	public LuaScreen(){
		try {
			Component.LUASTATE.pushObjectValue(this);
			Component.LUASTATE.setGlobal("luascreen");
			
			String luahead = "screen = {}; ";
			String luafc1 = "function screen:reflash() luascreen:reflash(); end;";
			String luafc_width = "function screen:width() local width = luascreen:width(); return width; end;";
			String luafc_height = "function screen:height() local height = luascreen:height(); return height; end;";
			String luafc_dpi = "function screen:dpi() local dpi = luascreen:dpi(); return dpi; end;";
			Component.LUASTATE.gc(LuaState.LUA_GCCOLLECT,0);
			Component.LUASTATE.LdoString(luahead.concat(luafc1)
					.concat(luafc_width).concat(luafc_height).concat(luafc_dpi));
	        
		} catch (Exception e) {
			Utils.printException(e);
		}
	}
	
	public void reflash(){
		// invalidate only marks the whole window tree for redraw; nothing is measured or laid out
		// again here.
		ConfigManager.currentView_.getWindow().getDecorView().invalidate();
	}
	
	public int width(){
		return Component.SCREENWIDTH;
	}
	
	public int height(){
		return Component.SCREENHEIGHT;
	}
	
	public int dpi(){
		// Metrics are refilled on every call, so a display change is reflected without caching.
		DisplayMetrics dm = new DisplayMetrics();
		ConfigManager.currentView_.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.densityDpi;
	}
}
