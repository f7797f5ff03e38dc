/*
 * Converts between JSON text and Lua tables on the shared Component.LUASTATE, reached from Lua
 * through the json table, whose two functions forward to this object bound as luajson. Text is
 * parsed with Gson, and pushJSONToTable builds the table directly on the Lua stack by recursion.
 * The reverse direction walks the table at the top of that stack with next in pushTableToJSON and
 * concatenates the text.
 */
package com.zalnolia.luafuction;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaObject;
import org.keplerproject.luajava.LuaState;

/**
 * 将server返回的json字串转变为lua table,或将lua定义的table转变为jsonString
 */
public class LuaJson {

	// 构造函数
	public LuaJson() {

		try {

			Component.LUASTATE.pushObjectValue(this);
			Component.LUASTATE.setGlobal("luajson");

			// 定义一个json全局table变量
			String luahead = "json = {}; ";
			// objectFromJSON方法,将json字串转变为lua中对应的table
			final String luafc1 = "function json:objectFromJSON(json) local a1 = luajson:objectFromJSON(json) return a1; end;";
			// jsonFromObject方法,将lua中的table转变为JsonString串
			final String luafc2 = "function json:jsonFromObject(object) local a1 = luajson:jsonFromObject(object) return a1; end;";
			final String function = luahead.concat(luafc1).concat(luafc2);

			Component.LUASTATE.gc(LuaState.LUA_GCCOLLECT, 0);
			// 调用lua脚本，执行之
			Component.LUASTATE.LdoString(function);
		} catch (LuaException e) {
			Utils.printException(e);
		}

	}

	/**
	 * collectionObject carries the deepest collection found across getLastCollection's recursive
	 * calls.
	 */
	LuaObject jsonObject = null;
	Object collectionObject;

	/**
	 * 
	 * NAME : LuaJson.objectFromJSON <br>
	 * Function: 将jsonString转对象
	 * 
	 * @param json
	 * @return
	 */
	public Object objectFromJSON(Object json) {
		Object returnObj = "";
		// A null argument returns an empty string and a non-String one is parsed as empty text;
		// malformed JSON makes Gson throw, and that exception is not caught here.
		if (json == null) {
			returnObj = "";
		} else {
			String str = "";
			if (json instanceof String) {
				str = (String) json;
			}

			// 将json字符串解析成JsonObject或者JsonArray
			// 然后再将其转换为lua中对应的table结构
			JsonParser jp = new JsonParser();
			JsonElement jsonE = jp.parse(str);

			returnObj = pushJSONToTable(null, jsonE, false);
		}
		return returnObj;
	}

	/**
	 * 
	 * NAME : LuaJson.jsonFromObject <br>
	 * Function: 将对象转为jsonString
	 * 
	 * @return
	 */
	public Object jsonFromObject(Object object) {
		// pushTableToJSON reads the table at the top of the Lua stack.
		if (object instanceof LuaObject) {
			jsonObject = (LuaObject) object;
		}
		// 将lua中对应的table转为Json字串使用
		return pushTableToJSON();
	}

	/**
	 * 获取集合中最后圈定的目标集合对象
	 * 
	 * @param collection
	 *            目标集合顶层容器容器
	 * @return
	 */
	private Object getLastCollection(Object collection) {
		Object value = null;
		// Descends through the last value of each TreeMap and the last element of each ArrayList,
		// storing each step in collectionObject, so the innermost last collection is returned.
		if (collection instanceof TreeMap<?, ?>) {
			TreeMap<?, ?> treeMap = (TreeMap<?, ?>) collection;
			if (!treeMap.isEmpty()) {
				value = treeMap.lastKey();
				value = treeMap.get(value);
				if (value instanceof TreeMap<?, ?>) {
					collectionObject = value;
					getLastCollection(value);
				} else if (value instanceof ArrayList<?>) {
					collectionObject = value;
					getLastCollection(value);
				}
			}
		} else if (collection instanceof ArrayList<?>) {
			ArrayList<?> arrayList = (ArrayList<?>) collection;
			collectionObject = arrayList.get(arrayList.size() - 1);
			getLastCollection(collectionObject);
		}
		return collectionObject;
	}

	/**
	 * 为Map类型集合添加元素
	 * 
	 * @param collection
	 *            目标集合
	 * @param key
	 *            要添加对象的key
	 * @param value
	 *            要添加对象的value
	 * @return 返回集合
	 */
	private Object putCollectionForMapvalue(Object collection, Object key, Object value) {
		if (key != null && value != null) {
			TreeMap<Object, Object> treeMap = new TreeMap<Object, Object>();
			// In a TreeMap the key gets a new empty TreeMap and value is not stored; a null key or
			// value changes nothing.
			if (collection instanceof TreeMap<?, ?>) {
				@SuppressWarnings("unchecked")
				TreeMap<Object, Object> originalTreeMap = (TreeMap<Object, Object>) collection;
				originalTreeMap.put(key, treeMap);
			} else if (collection instanceof ArrayList<?>) {
				@SuppressWarnings("unchecked")
				ArrayList<TreeMap<Object, Object>> arrayList = (ArrayList<TreeMap<Object, Object>>) collection;
				treeMap.put(collection, value);
				arrayList.add(treeMap);
			}
		}
		return collection;
	}

	/**
	 * 为List类型集合添加元素
	 * 
	 * @param collection
	 *            目标集合
	 * @param key
	 *            要添加对象的key
	 * @param value
	 *            要添加对象的value
	 * @return 返回集合
	 */
	private Object putCollectionForArrayvalue(Object collection, Object key, Object value) {
		if (key != null && value != null) {
			if (collection instanceof TreeMap<?, ?>) {
				@SuppressWarnings("unchecked")
				TreeMap<Object, Object> originalTreeMap = (TreeMap<Object, Object>) collection;
				originalTreeMap.put(key, value);
			} else if (collection instanceof ArrayList<?>) {
				TreeMap<Object, Object> treemap = new TreeMap<Object, Object>();
				treemap.put(key, value);
				@SuppressWarnings("unchecked")
				ArrayList<TreeMap<Object, Object>> arrayList = (ArrayList<TreeMap<Object, Object>>) collection;
				arrayList.add(treemap);
			}
		}
		return collection;
	}

	// 递归实现将JSON集合转为LUATABLE
	private LuaObject pushJSONToTable(Object parentLuaObject,
			JsonElement currentJSONElementValue, boolean object) {
		// json字串典型组成结构：
		// 如果值是对象，则是{key:{key:value},key:value}.
		// 如果值是数组，则是[[value，value],value,[value,value]]
		LuaState luaState = Component.LUASTATE;

		// The top-level call and every nested array, object or null push a new table first;
		// primitives below the top push only their value.
		if ((parentLuaObject == null)
				|| (!currentJSONElementValue.isJsonPrimitive())) {
			luaState.newTable();
		}

		LuaObject parentLObject = null;
		if (parentLuaObject == null) {
			// Nested calls keep the caller's LuaObject, but every store goes through index -3,
			// which is the current level's table.
			parentLObject = luaState.getLuaObject(-1);
		} else {
			parentLObject = (LuaObject) parentLuaObject;
		}

		try {
			// A JSON null matches none of the three branches, so its value is the empty table
			// pushed above.
			if (currentJSONElementValue.isJsonArray()) { // json数据为数组
				int index = 1;// lua数组从1开始
				Iterator<JsonElement> iterator = ((JsonArray) currentJSONElementValue).iterator();
				// 循环遍历数组内
				while (iterator.hasNext()) {
					// For [7,[8]]: from [T], push 1 and 7, and setTable(-3) sets T[1]=7; then push
					// 2, the nested call pushes T2 and sets T2[1]=8, and T[2]=T2 leaves [T].
					luaState.pushNumber(index++); // 压入数组的key
					JsonElement next = iterator.next();
					pushJSONToTable(parentLObject, next, false); // 将数组中的value进行递归
					luaState.setTable(-3);// 设置key与value 到table中
				}
			} else if (currentJSONElementValue.isJsonObject()) {// json数据为对象
				JsonObject jObject = currentJSONElementValue.getAsJsonObject();
				Set<Map.Entry<String, JsonElement>> elements = jObject.entrySet();
				java.util.Iterator<Map.Entry<String, JsonElement>> iter = elements
						.iterator();
				while (iter.hasNext()) {
					Map.Entry<String, JsonElement> element = iter.next();
					String key = element.getKey();
					luaState.pushObjectValue(key);
					JsonElement value = element.getValue();
					pushJSONToTable(parentLObject, value, false); // 递归json对象中的所有value
					luaState.setTable(-3);
				}
			} else if (currentJSONElementValue.isJsonPrimitive()) { // 最小单元
				// A bare top-level value such as 5 becomes {5}, stored under key 1.
				if (parentLuaObject == null) {
					luaState.pushNumber(1);
				}
				JsonPrimitive jp = (JsonPrimitive) currentJSONElementValue;

				// 将value压入到栈中
				if (jp.isBoolean()) {
					luaState.pushObjectValue((jp.getAsBoolean()));
				} else if (jp.isString()) {
					luaState.pushObjectValue((jp.getAsString()));
				} else if (jp.isNumber()) {
					luaState.pushObjectValue(jp.getAsNumber());
				}
				if ((parentLuaObject == null)) {
					luaState.setTable(-3);// 顶层即为最小单位时，以1为key放入table
				}
			}
		} catch (LuaException e) {
			Utils.printException(e);
		}
		// The top-level table stays on the Lua stack, and the returned LuaObject refers to it.
		return parentLObject;
	}

	/**
	 * 将栈顶的Table转为字符串使用
	 */
	private String pushTableToJSON(){
		String json = "";
        try {
            // Iteration starts from a nil key above the table. Each round holds the key at -2 and
            // the value at -1, and pop(1) keeps the key for the next call, which pops it when the
            // table is done.
            Component.LUASTATE.pushNil();
            json = json.concat("{");
            while (Component.LUASTATE.next(-2) != 0) {
                String key = null;
                String value = null;

                if (Component.LUASTATE.type(-2) == LuaState.LUA_TNUMBER) {
                    double opts = Component.LUASTATE.toNumber(-2);
                    // Numeric keys are truncated to int, so 1.5 is written as 1.
                    // Types other than table, number, string and boolean leave value null, which is written as null.
                    key = String.valueOf((int) opts);
                } else if (Component.LUASTATE.type(-2) == LuaState.LUA_TSTRING) {
                    key = Component.LUASTATE.toString(-2);
                }
                // Every key is quoted, so {10,20} comes out as {"1":10,"2":20}.
                key = new JsonPrimitive(String.valueOf(key)).toString();
                if (Component.LUASTATE.type(-1) == LuaState.LUA_TTABLE) {
                    // The recursive call's pushNil moves this nested table to -2 and walks it with
                    // the same loop.
                    value = pushTableToJSON();
                } else if (Component.LUASTATE.type(-1) == LuaState.LUA_TNUMBER) {
                    double num = Component.LUASTATE.toNumber(-1);
                    // Whole finite numbers print through BigDecimal without a decimal point, so
                    // 3.0 gives 3 and 1e20 gives 100000000000000000000. 2.5 and NaN use
                    // String.valueOf, and infinities are kept away from BigDecimal, which cannot
                    // hold them.
                    value = (num == Math.rint(num) && !Double.isInfinite(num))
                            ? new BigDecimal(num).toPlainString() : String.valueOf(num);
                } else if (Component.LUASTATE.type(-1) == LuaState.LUA_TSTRING) {
                    // JsonPrimitive escapes quotes and backslashes in the string.
                    value = new JsonPrimitive(Component.LUASTATE.toString(-1)).toString();
                } else if (Component.LUASTATE.type(-1) == LuaState.LUA_TBOOLEAN) {
                    value = String.valueOf(Component.LUASTATE.toBoolean(-1));
                }
                json += (key + ":" + value + ",");
                Component.LUASTATE.pop(1);
            }
            // Drops the trailing comma; an empty table gives {}.
            if (json.endsWith(",")) {
                json = json.substring(0, json.length() - 1);
            }
            json = json.concat("}");
        } catch (Exception e) {
        	// On an exception the partly built text is returned.
        	Utils.printException(e);
        }
		
		return json;
	}
}
