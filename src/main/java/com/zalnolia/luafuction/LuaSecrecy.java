/*
 * Lets Lua encrypt a table of field values through secrecy:onetimepadding, which forwards to this
 * object. String values of the content table are first un-shifted by getPassWordValue and paired
 * by visit position with the entries of the mode table; encryption then runs as a background task
 * on the shared wait dialog. On success a new Lua table, keyed by the content keys and holding
 * URI-escaped results, is passed to the Lua callback; on failure an alert with the task's error
 * message is shown.
 */
package com.zalnolia.luafuction;

import com.dalvanor.sme.ConfigManager;
import com.dalvanor.sme.EMPView;
import com.dalvanor.sme.LPMid;
import com.zalnolia.specialwidget.LPPassword;
import com.zalnolia.tools.httpconnect.WaitDialog;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

import java.util.ArrayList;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaObject;
import org.keplerproject.luajava.LuaState;

public class LuaSecrecy{
	
	public LuaSecrecy(){
		try {
			Component.LUASTATE.pushObjectValue(this);
			Component.LUASTATE.setGlobal("luasecrecy");
			Component.LUASTATE.gc(LuaState.LUA_GCCOLLECT,0);
			String luahead = "secrecy = {}; ";
			String luafc1 = "function secrecy:onetimepadding(content,mode,name,callback) luasecrecy:onetimepadding(content,mode,name,callback);end;";
			Component.LUASTATE.LdoString(luahead.concat(luafc1));
		} catch (LuaException e) {
			Utils.printException(e);
		}
	}
	
	@SuppressWarnings("unchecked")
	public void onetimepadding(LuaObject content, LuaObject mode, String name, final LuaObject callback){
		try {
			// 获取密码值
			content.push();
			Component.LUASTATE.pushNil(); // t pushnil
            
			String keyString = "";
			String valueString = "";
			ArrayList<String> alKeyP = new ArrayList<String>(2);
			ArrayList<String> alValueP = new ArrayList<String>(2);
			while (Component.LUASTATE.next(-2) != 0) {
				keyString = "";
				if (Component.LUASTATE.type(-2) == LuaState.LUA_TNUMBER.intValue()) {
					// Get the key string
					Double key = Component.LUASTATE.toNumber(-2);
					// Numeric keys become Double text, so key 1 is stored as "1.0"; keys of any
					// other type stay empty.
					keyString = Double.toString(key.doubleValue());
				} else if (Component.LUASTATE.type(-2) == LuaState.LUA_TSTRING.intValue()) {
					keyString = Component.LUASTATE.toString(-2);
				}

				valueString = "";
				if (Component.LUASTATE.type(-1) == LuaState.LUA_TNUMBER.intValue()) {
					// Get the value string
					Double value = Component.LUASTATE.toNumber(-1);
					valueString = Double.toString(value.doubleValue());
				} else if (Component.LUASTATE.type(-1) == LuaState.LUA_TSTRING.intValue()) {
					valueString = Component.LUASTATE.toString(-1);
					// Only string values are un-shifted; numbers pass through as text, and tables
					// or other types are stored as empty strings.
					valueString = getPassWordValue(valueString);
				} else if (Component.LUASTATE.type(-1) == LuaState.LUA_TTABLE.intValue()) {
				
				}
				alValueP.add(valueString);
				alKeyP.add(keyString);
				Component.LUASTATE.pop(1); // removes value
			}
			// Pops the table, leaving the stack as it was before content.push().
			Component.LUASTATE.pop(1); // L: table
			
			// 获取模数值
			mode.push();
			Component.LUASTATE.pushNil(); // t pushnil
			
			keyString = "";
			ArrayList<String> alKeyM = new ArrayList<String>(2);
			ArrayList<String> alValueM = new ArrayList<String>(2);
			while (Component.LUASTATE.next(-2) != 0) {
				keyString = "";
				if (Component.LUASTATE.type(-2) == LuaState.LUA_TNUMBER.intValue()) {
					// Get the key string
					Double key = Component.LUASTATE.toNumber(-2);
					keyString = Double.toString(key.doubleValue());
				} else if (Component.LUASTATE.type(-2) == LuaState.LUA_TSTRING.intValue()) {
					keyString = Component.LUASTATE.toString(-2);
				}
				
				valueString = "";
				if (Component.LUASTATE.type(-1) == LuaState.LUA_TNUMBER.intValue()) {
					// Get the value string
					Double value = Component.LUASTATE.toNumber(-1);
					valueString = Double.toString(value.doubleValue());
				} else if (Component.LUASTATE.type(-1) == LuaState.LUA_TSTRING.intValue()) {
					valueString = Component.LUASTATE.toString(-1);
				} else if (Component.LUASTATE.type(-1) == LuaState.LUA_TTABLE.intValue()) {
					
				}
				alValueM.add(valueString);
				alKeyM.add(keyString);
				Component.LUASTATE.pop(1); // removes value
			}
			Component.LUASTATE.pop(1); // L: table
			// Lua table order is unspecified, so content and mode entries are matched only by the
			// position in which next visited them.
			final int size = alKeyP.size();
			final ArrayList<String> value = new ArrayList<String>(size);
			Component.IVTEMP = null;
			Component.KEYTEMP = null;
			final EMPView empView = (EMPView)ConfigManager.currentView_;
			LPMid.getInstance().waitDialog_.addBgTask(new WaitDialog.Task(0) {
				public void run(WaitDialog arg0) throws Exception {
					// Each content value is encrypted with the mode value at the same index and
					// the given name; mode must therefore yield at least size entries.
					for(int i = 0; i < size; i++){
						value.add(empView.encryptValue(alValueM.get(i), alValueP.get(i), name, null));
					}
				}
				
				public void onSuccess(WaitDialog dlg) {
					try {
						// The new table is referenced, popped and pushed back so that setTable(-3)
						// finds table, key and value in that order; the final pop restores the
						// stack before the callback runs.
						Component.LUASTATE.newTable();
						final LuaObject table = Component.LUASTATE.getLuaObject(-1);
						Component.LUASTATE.pop(1);
						table.push();
						for(int i = 0; i < size; i++){
	                        Component.LUASTATE.pushObjectValue(alKeyP.get(i));
							Component.LUASTATE.pushObjectValue(Utils.escapeURIComponent(value.get(i)));
							Component.LUASTATE.setTable(-3);
						}
						Component.LUASTATE.pop(1);
						
						Object[] args = {table};
						callback.call(args, 0);
					} catch (LuaException e) {
						Utils.printException(e);
					}
				}
				
				public void onFailure(WaitDialog dlg) {
					// getErrMsg comes from the wait-dialog task that failed.
					EMPView.mid_.alert(ConfigManager.currentView_, getErrMsg(), false);
				}
			});
		} catch (Exception e){
			Utils.printException(e);
		}
	}
	
	/**
	 * Reverses a per-character shift by LPPassword.randomNum inside each printable ASCII class,
	 * wrapping within the class. Example with randomNum 3: 'e' (101) gives 98 'b'; 'c' (99) gives
	 * 96, below 97, so it wraps to 122 - (96 - 96) = 122 'z'; '1' (49) gives 46, which wraps to 57
	 * - (47 - 46) = 56 '8'.
	 */
	public String getPassWordValue(String password){
		try {
			String newPW = "";
			// Null or empty input returns an empty string, because newPW is still empty when
			// assigned.
			if(password != null && !password.equals("")){
				for (int i = 0 ;i < password.length() ;i++){
					char c = password.charAt(i);
					// characters outside the handled ranges map to 0
					int n = 0;
					if (c >= 33 && c <= 47){
						n = c - LPPassword.randomNum;
						if(n < 33){
							n = 47 - (32 - n);
						}
					}else if(c >= 58 && c <= 64){
						// These three punctuation ranges cap the shift at their own sizes (7, 6
						// and 4), so a shift equal to the size maps a character back to itself.
						if(LPPassword.randomNum > 7){
							n = c - 7;
						}else {
							n = c - LPPassword.randomNum;
						}
						if(n < 58){
							n = 64 - (57 - n);
						}
					}else if(c >= 91 && c <= 96 ){
						if(LPPassword.randomNum > 6){
							n = c - 6;
						}else {
							n = c - LPPassword.randomNum;
						}
						if(n < 91){
							n = 96 - (90 - n);
						}
					}else if(c >= 123 && c <= 126 ){
						if(LPPassword.randomNum > 4){
							n = c - 4;
						}else {
							n = c - LPPassword.randomNum;
						}
						if(n < 123){
							n = 126 - (122 - n);
						}
					}else if(c >= 48 && c <= 57){
						n = c - LPPassword.randomNum;
						if(n < 48){
							n = 57 - (47 - n);
						}
					}else if(c >= 65 && c <= 90){
						n = c - LPPassword.randomNum;
						if(n < 65){
							n = 90 - (64 - n);
						}
					}else	if(c >= 97 && c <= 122){
						n = c - LPPassword.randomNum;
						if(n < 97){
							n = 122 - (96 - n);
						}
					}
					newPW = newPW + String.valueOf((char) n);
				}
			}
			password = newPW;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return password;
	}
}
