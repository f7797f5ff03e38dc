/*
 * Exposes Select widget state to Lua as the sel table, whose methods call this object through the
 * global select, which replaces Lua's built-in select function in this state. The getters cast the
 * given component to Select and return its vin, vinNum, ein and einNum fields; setDefaultValue
 * looks widgets up by their name property and applies a default to the first match.
 */
package com.zalnolia.luafuction;

import android.text.TextUtils;

import com.zalnolia.specialwidget.Select;
import com.zalnolia.tools.ui.Component;

import java.util.ArrayList;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaState;

public class LuaSelect{
	
	public LuaSelect(){
		try {
			Component.LUASTATE.pushObjectValue(this);
			Component.LUASTATE.setGlobal("select");
			String luahead = "sel = {};";
			String ditu1 = "function sel:getVin(comp) local a = select:getVin(comp); return a; end;";
			String ditu2 = "function sel:getVinNum(comp) local b = select:getVinNum(comp); return b; end;";
			String ditu3 = "function sel:getEin(comp) local c = select:getEin(comp); return c; end;";
			String ditu4 = "function sel:getEinNum(comp) local d = select:getEinNum(comp); return d; end;";
			String ditu5 = "function sel:setDefaultValue(comp,value) select:setDefaultValue(comp,value); end;";
			Component.LUASTATE.gc(LuaState.LUA_GCCOLLECT,0);
			Component.LUASTATE.LdoString(luahead.concat(ditu1).concat(ditu2).concat(ditu3).concat(ditu4).concat(ditu5));
		} catch (LuaException e) {
			e.printStackTrace();
		}
	}
	
	public String getVin(Object comp) {
		// The cast throws ClassCastException for any component that is not a Select.
		Select sel = (Select) comp;
		return sel.vin_;
	}
	
	public int getVinNum(Object comp) {
		Select sel = (Select) comp;
		return sel.vinNum_;
	}
	public String getEin(Object comp) {
		Select sel = (Select) comp;
		return sel.ein_;
	}
	public int getEinNum(Object comp) {
		Select sel = (Select) comp;
		return sel.einNum_;
	}
public void setDefaultValue(String name, String defaultV){
		
		
		@SuppressWarnings("unchecked")
		ArrayList<Object> array_ = new ArrayList<Object>(2);
		// Gathers every Component in VWIDGETARRAY whose name property equals name; only the first
		// match is used below.
		int size = Component.VWIDGETARRAY.size();
		for (int i = 0; i < size; i++) {
			Object comp = Component.VWIDGETARRAY.get(i); // 指定控件
			if (comp instanceof Component) {
				Component temp = (Component) comp;
				String tag = (String) temp.property_.get("name");
				if (tag != null) {
					if (name.equals(tag)) {
						array_.add(comp);
					}
				}
			}
		}
		
		// An empty or null default leaves every widget untouched.
		if(TextUtils.isEmpty(defaultV) || name == null){
			return;
		}
		
		
		  if(  array_.size()>0){
			  // The first match must be a Select; its DefaultName and DefaultValue are set before
			  // setDefaultV is called.
			  Select sel = (Select) array_.get(0);
			  sel.DefaultName = name;
			  sel.DefaultValue = defaultV;
			  sel.setDefaultV();
	        }
		
		
	}
}
