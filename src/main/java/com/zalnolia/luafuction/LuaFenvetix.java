package com.zalnolia.luafuction;

import com.zalnolia.specialwidget.LPFenvetix;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaState;

/**
 * lua控制刷卡
 */
public class LuaFenvetix {
	// 构造函数
	public LuaFenvetix() {
		try {

			// Registers this object as the global lualakala, which every fenvetix wrapper forwards
			// to.
			Component.LUASTATE.pushObjectValue(this);
			Component.LUASTATE.setGlobal("lualakala");

			String luahead = "fenvetix = {};";
			// 函数，初始化刷卡器
			final String luafc1 = "function fenvetix:start(name) lualakala:start(name);end;";
			// 函数,获取刷卡器参数
			final String luafc2 = "function fenvetix:getKsn(name,callback) lualakala:getKsn(name,callback);end;";
			// 函数,停止刷卡
			final String luafc3 = "function fenvetix:stop(name) lualakala:stop(name);end;";
			// 函数,设置刷卡器类型
			final String luafc4 = "function fenvetix:setType(name, type)  lualakala:setType(name, type);end;";
			// 函数，刷卡器释放资源
			final String luafc5 = "function fenvetix:destory(name)  lualakala:destory(name);end;";
			// 函数：开启耳机监听
			final String luafc6 = "function fenvetix:startListener(name) lualakala:startListener(name);end;";
			// 函数：检查是否有刷卡器连接
			final String luafc7 = "function fenvetix:isOnDevicePlugged(name) return lualakala:isOnDevicePlugged(name);end;";

			// All seven wrappers are joined and loaded with one LdoString call.
			final String function = luahead.concat(luafc1).concat(luafc2)
					.concat(luafc3).concat(luafc4).concat(luafc5).concat(luafc6).concat(luafc7);

			Component.LUASTATE.gc(LuaState.LUA_GCCOLLECT, 0);
			// 调用lua脚本，执行之
			Component.LUASTATE.LdoString(function);
		} catch (LuaException e) {
			Utils.printException(e);
		}
	}

	/**
	 * NAME : LuaFenvetix.setType <br>
	 * 
	 * @param name
	 * @param type
	 */
	public void setType(String name, String type) {
		// A null or empty name does nothing. Every component whose name property matches and which
		// is an LPFenvetix is updated, not just the first one.
		if (name != null && !"".equals(name)) {
			for (int i = 0; i < Component.VWIDGETARRAY.size(); i++) {
				Component o = (Component) Component.VWIDGETARRAY.get(i);
				String oName = o.getPropertyByName("name");
				if (oName != null && name.equals(oName)) {
					if (o instanceof LPFenvetix) {
						((LPFenvetix) o).setType(type);
					}
				}
			}
		}
	}

	/**
	 * NAME : LuaFenvetix.start <br>
	 * 
	 * @param name
	 */
	public void start(String name) {
		// Starts every LPFenvetix component whose name property equals name. Components with no
		// name, or of other types, are skipped.
		if (name != null && !"".equals(name)) {
			for (int i = 0; i < Component.VWIDGETARRAY.size(); i++) {
				Component o = (Component) Component.VWIDGETARRAY.get(i);
				String oName = o.getPropertyByName("name");
				if (oName != null && name.equals(oName)) {
					if (o instanceof LPFenvetix) {
						((LPFenvetix) o).start();
					}
				}
			}
		}
	}

	/**
	 * NAME : LuaFenvetix.getKsn <br>
	 * 
	 * @param name
	 * @param callback
	 */
	public void getKsn(String name, String callback) {
		// The callback is passed unchanged to each matching LPFenvetix component.
		if (name != null && !"".equals(name)) {
			for (int i = 0; i < Component.VWIDGETARRAY.size(); i++) {
				Component o = (Component) Component.VWIDGETARRAY.get(i);
				String oName = o.getPropertyByName("name");
				if (oName != null && name.equals(oName)) {
					if (o instanceof LPFenvetix) {
						((LPFenvetix) o).getKsn(callback);
					}
				}
			}
		}
	}

	/**
	 * NAME : LuaFenvetix.stop <br>
	 * 
	 * @param name
	 */
	public void stop(String name) {
		// Stops every LPFenvetix component with a matching name. An unmatched name does nothing.
		if (name != null && !"".equals(name)) {
			for (int i = 0; i < Component.VWIDGETARRAY.size(); i++) {
				Component o = (Component) Component.VWIDGETARRAY.get(i);
				String oName = o.getPropertyByName("name");
				if (oName != null && name.equals(oName)) {
					if (o instanceof LPFenvetix) {
						((LPFenvetix) o).stop();
					}
				}
			}
		}
	}

	/**
	 * NAME : LuaFenvetix.destory <br>
	 * 
	 * @param name
	 */
	public void destory(String name) {
		// Calls destory on every matching LPFenvetix component.
		if (name != null && !"".equals(name)) {
			for (int i = 0; i < Component.VWIDGETARRAY.size(); i++) {
				Component o = (Component) Component.VWIDGETARRAY.get(i);
				String oName = o.getPropertyByName("name");
				if (oName != null && name.equals(oName)) {
					if (o instanceof LPFenvetix) {
						((LPFenvetix) o).destory();
					}
				}
			}
		}
	}

	/**
	 * 开启耳机监听
	 * 
	 * @param name
	 */
	public void startListener(String name) {
		// Calls startListener on every LPFenvetix component whose name matches.
		if (name != null && !"".equals(name)) {
			for (int i = 0; i < Component.VWIDGETARRAY.size(); i++) {
				Component o = (Component) Component.VWIDGETARRAY.get(i);
				String oName = o.getPropertyByName("name");
				if (oName != null && name.equals(oName)) {
					if (o instanceof LPFenvetix) {
						((LPFenvetix) o).startListener();
					}
				}
			}
		}
	}

	/**
	 * 根据name去获取lakala组件，检查是否有刷卡器连接，未找到组件时返回0
	 * 
	 * @param name
	 *            刷卡器组件的name
	 */
	public int isOnDevicePlugged(String name) {
		// Returns 0 for a null or empty name, when no component matches, or when the matching
		// component is not an LPFenvetix.
		int isOnDevicePlugged = 0;

		if (null == name || "".equals(name)) {
			return isOnDevicePlugged;
		}

		// 遍历所有组件
		for (int index = 0; index < Component.VWIDGETARRAY.size(); index++) {

			// 取出当前的组件
			Component component = (Component) Component.VWIDGETARRAY.get(index);

			// 获得组件的"name"属性的值
			String compName = component.getPropertyByName("name");

			// 比较组件的name是否与当前name一致
			if (compName != null && name.equals(compName)) {

				if (component instanceof LPFenvetix) {
					// Returns the value from the first matching LPFenvetix. Later components with
					// the same name are not checked.
					return ((LPFenvetix) component).isOnDevicePlugged();
				}

			}
		}

		return isOnDevicePlugged;

	}
}
