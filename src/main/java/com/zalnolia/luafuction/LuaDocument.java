/*
 * Gives Lua scripts a "document" object for finding UI components and using a map. The constructor
 * registers this instance as the Lua global luadocument and defines wrappers on a document table.
 * Each search wrapper runs a Java search over Component.VWIDGETARRAY, which fills array_ and
 * arraySize_, then copies the hits into a 1-based Lua table through getElementAt. Fetching a map
 * element records it, and the annotation and location calls act on that map. Each search
 * overwrites the shared results.
 */
package com.zalnolia.luafuction;

import android.location.Location;

import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.LPAmap;
import com.zalnolia.tools.utils.Utils;

import java.util.ArrayList;

import org.keplerproject.luajava.LuaObject;
import org.keplerproject.luajava.LuaState;

// This class exposes the Lua "document" object.
@SuppressWarnings({ "rawtypes", "unchecked" })
public class LuaDocument {
	// Map last returned by getElementAt; while it is null, addAnnotation does nothing and the
	// location methods return "0".
	private LPAmap mLpAmap = null;
	
	// List of result sets.
	public ArrayList<Object> array_;
	// One less than the result count, because the Lua wrappers loop inclusively from 0 to it.
	// Example: three matches give 2, so indexes 0 to 2 fill b1[1] to b1[3]; no matches give -1 and
	// the table stays empty.
	public int arraySize_;
	
	/**
	 * document constructor.
	 */
	public LuaDocument() {
		try {
			Component.LUASTATE.pushObjectValue(this);
			Component.LUASTATE.setGlobal("luadocument");
			String luahead = "document = {}; ",
			luafc1 = "function document:getElementsByName(name) "
					+ "local a1 = luadocument:getElementsByName(name); "
					+ "local b1 = {}; " + "for i = 0,a1.arraySize_ do "
					+ "b1[i + 1] = a1:getElementAt(i) " + "end; "
					+ "return b1; " + "end;",
			
			luafc2 = "function document:getElementsByProperty(name) "
					+ "local a1 = luadocument:getElementsByProperty(name); "
					+ "local b1 = {}; " + "for i = 0,a1.arraySize_ do "
					+ "b1[i + 1] = a1:getElementAt(i) " + "end; "
					+ "return b1; " + "end;",

			luafc3 = "function document:getElementsByTagName(name) "
					+ "local a1 = luadocument:getElementsByTagName(name); "
					+ "local b1 = {}; " + "for i = 0,a1.arraySize_ do "
					+ "b1[i + 1] = a1:getElementAt(i) " + "end; "
					+ "return b1; " + "end;",
			luafc4 = "function document:addAnnotation(s1, s2, s3, s4) "
					+ "local a1 = luadocument:addAnnotation(s1, s2, s3, s4); "
					+ "return a1; " + "end;",
			luafc5 = "function document:getUserLocation() "
					+ "local s1 = luadocument:location1(); "
					+ "local s2 = luadocument:location2(); "
					+ "local s3 = luadocument:location3(); "
					+ "local s4 = luadocument:location4(); "
					+ "return s1, s2, s3, s4;  "
					+ "end;",
					luafc6 = "function document:clear() "
							+ "luadocument:clear(); "
							+ "end;";
			Component.LUASTATE.gc(LuaState.LUA_GCCOLLECT, 0);
			// An exception anywhere in registration is logged and the constructor returns
			// normally.
			Component.LUASTATE.LdoString(luahead.concat(luafc1).concat(luafc2).concat(luafc3).concat(luafc4).concat(luafc5).concat(luafc6));
			
		} catch (Exception e) {
			Utils.printException(e);
		}
	}

	/* *********************
	 *     Java part       *
	 ***********************/
	public Object getElementAt(int item) {
		Object obj = null;
		if (this.array_ != null && this.array_.size() > 0) {
			obj = this.array_.get(item);
			// Remember the last map handed out so annotations and locations use it.
			if (obj instanceof LPAmap) {
				mLpAmap = (LPAmap)obj;
			}
			obj = this.array_.get(item);
		}
		return obj;
	}
	
	/**
	 * document:getElementsByName.
	 */
	public LuaDocument getElementsByName(String name) {
		this.array_ = null;
		this.array_ = new ArrayList(2);
		final int jArraySize = Component.VWIDGETARRAY.size(); 
        for (int i = 0; i < jArraySize; i++){
        	Object temp = Component.VWIDGETARRAY.get(i);
        	
        	if (temp instanceof Component) {
        		Component view = (Component)temp;
        		// Keeps only Components whose "name" property equals the argument exactly, case
        		// included.
        		String getname = (String)view.property_.get("name");
        		if (getname != null && name.equals(getname)) {
        			this.array_.add(temp);
        		}
        	}
            
        }
        this.arraySize_ = this.array_.size() - 1;
		return this;
	}
	
	/**
	 * document:getElementsByProperty.
	 */
	public final LuaDocument getElementsByProperty(LuaObject obj) {
		// Walks the Lua table with the next protocol: nil seeds the first key, and each next(-2)
		// leaves a key and value. pop(1) drops the value so the key stays for the following next,
		// and the final pop(1) removes the table.
		obj.push();
		Component.LUASTATE.pushNil();
				ArrayList alValue = new ArrayList(2);
				ArrayList alKey = new ArrayList(2);
				String tempValue = "";
				String tempKey = "";
				while (Component.LUASTATE.next(-2) != 0) {
					tempKey = "";
					if (Component.LUASTATE.type(-2) == LuaState.LUA_TNUMBER
							.intValue()) {
						// Numbers become Java double text, so a Lua 1 becomes "1.0"; keys of any
						// other type become the empty string.
						tempKey = Double.toString(Component.LUASTATE.toNumber(-2));
					} else if (Component.LUASTATE.type(-2) == LuaState.LUA_TSTRING
							.intValue()) {
						tempKey = Component.LUASTATE.toString(-2);
					}
					tempValue = "";
					if (Component.LUASTATE.type(-1) == LuaState.LUA_TNUMBER
							.intValue()) {
						tempValue = Double.toString(Component.LUASTATE.toNumber(-1));
					} else if (Component.LUASTATE.type(-1) == LuaState.LUA_TSTRING
							.intValue()) {
						tempValue = Component.LUASTATE.toString(-1);
					} else if (Component.LUASTATE.type(-1) == LuaState.LUA_TTABLE
							.intValue()) {
						
					}
					// Values that are neither numbers nor strings, tables included, are stored as
					// the empty string.
					alValue.add(tempValue);
					alKey.add(tempKey);
					Component.LUASTATE.pop(1);
				}
				Component.LUASTATE.pop(1);

				// key-value ready
				int sizeP = alKey.size();
				int j = 0;
				final int jArraySize = Component.VWIDGETARRAY.size(); 
				this.array_ = null;
				this.array_ = new ArrayList(2);
				Object temp;
		        for (int i = 0; i < jArraySize; i++){
		        	temp = Component.VWIDGETARRAY.get(i);
		            if (temp != null && temp instanceof Component) {
		        		Component view = (Component)temp;

		        		j = 0;
		        		// Counts leading matching pairs; each key string looks up the property,
		        		// rendered with String.valueOf, so a missing property compares as "null".
		        		// Example: {width = 100} compares "100.0" to the width property and
		        		// matches only if that renders as "100.0".
		        		while (j < sizeP
		        				&& ((String) alValue.get(j)).trim().equals(
		        						String.valueOf(view.property_.get(alKey.get(j)))
		        								.trim())) {
		        			j++;
		        		}

		        		// A component is kept only when every pair matched; an empty table gives
		        		// sizeP 0, so every Component matches.
		        		if (j == sizeP) {
		        			this.array_.add(temp);
		        		}
		        	}
		        }
		        
		        this.arraySize_ = this.array_.size() - 1;
				return this;
	}

	/**
	 * document:getElementsByTagName.
	 */
	public LuaDocument getElementsByTagName(String name) {
		this.array_ = null;
		this.array_ = new ArrayList(2);
		final int jArraySize = Component.VWIDGETARRAY.size(); 
        for (int i = 0; i < jArraySize; i++) {
        	Object temp = Component.VWIDGETARRAY.get(i);
            if (temp instanceof Component) {
        		Component view = (Component)temp;
        		// Matches on the view tag, which must be a String for the cast to succeed.
        		String getname = (String) view.getTag();
        		
        		if (getname != null && name.equals(getname)) {
        			this.array_.add(temp);
        		}
        	}
        }
        
        this.arraySize_ = this.array_.size() - 1;
		return this;
	}

	/**
	 * document:createElement.
	 */
	public void createElement(LuaState luastate) {

	}

	/**
	 * document:appendChildElement.
	 */
	public void appendChildElement(LuaState luastate) {
		
	}
	

	/**
	 * document:addAnnotation.
	 */
	public void addAnnotation(String latitude, String longitude, String title, String subtitle) {
		// Acts only on the map last fetched through getElementAt; otherwise the call is ignored.
		if (mLpAmap != null){
			mLpAmap.getUserLocation();
			mLpAmap.addAnnotation(latitude, longitude, title, subtitle);
		}
	}
	
	// Latitude of the remembered map's user location as text, or "0" when no map was fetched or it
	// has no fix; location2 to location4 follow the same pattern.
	public String location1(){
		if (mLpAmap != null){
			Location alMan = mLpAmap.getUserLocation();
			if (alMan != null) {
				return String.valueOf(alMan.getLatitude());
			}
		}
		return "0";
	}
	
	public String location2(){
		if (mLpAmap != null){
			Location alMan = mLpAmap.getUserLocation();
			if (alMan != null) {
				return String.valueOf(alMan.getLongitude());
			}
		}
		return "0";
	}
	
	public String location3(){
		if (mLpAmap != null){
			Location alMan = mLpAmap.getUserLocation();
			if (alMan != null) {
				return String.valueOf(alMan.getProvider());
			}
		}
		return "0";
	}
	
	// Returns the provider just like location3, so document:getUserLocation yields latitude,
	// longitude, provider, provider.
	public String location4(){
		if (mLpAmap != null){
			Location alMan = mLpAmap.getUserLocation();
			if (alMan != null) {
				return String.valueOf(alMan.getProvider());
			}
		}
		return "0";
	}
	
	public void clear(){
		// Empties the current result list in place; a search must have run first, as array_ starts
		// out null.
		array_.removeAll(array_);
	}
}
