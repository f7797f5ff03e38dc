/*
 * Gives Lua scripts a database table: the constructor opens a default SqlDb named database.sql,
 * binds this object to the global luadatabase and defines methods that forward to it. open, close
 * and exec work on any SqlDb handle a script got from open, while the key-value methods use only
 * the default dbHelper_. exec returns a Lua table of rows for select statements and an error
 * string for other statements.
 */
package com.zalnolia.luafuction;

import android.database.sqlite.SQLiteDatabase;

import com.dalvanor.sme.ConfigManager;
import com.zalnolia.tools.datastorage.SqlDb;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaObject;
import org.keplerproject.luajava.LuaState;

public class LuaDatabase {
	/**
	 * Stays null if the SqlDb constructor throws, which is why each key-value method checks it
	 * first.
	 */
	private SqlDb dbHelper_;
	/**
	 * Lua chunk pieces joined in the constructor; each defines a database method that calls the
	 * same-named Java method on luadatabase.
	 */
	private String head = "database = {};";
	private String openfunc = "function database:open(name) local a1 = luadatabase:open(name); return a1; end;";
	private String closefunc = "function database:close(database) luadatabase:close(database); end;";
	private String execfunc = "function database:exec(database,sql) return luadatabase:exec(database,sql); end;";
	private String sqladd = "function database:addData(key, value) luadatabase:addData(key, value); end;";
	private String sqlinsert = "function database:insertData(key, value) luadatabase:insertData(key, value); end;";
	private String sqlupdate = "function database:updateData(key, value) luadatabase:updateData(key, value); end;";
	private String sqlget = "function database:getData(key) local a1 = luadatabase:getData(key); return a1; end;";
	private String sqldelete = "function database:deleteData(key) local a1 = luadatabase:deleteData(key); return a1; end;";

	public LuaDatabase() {
		try {
			dbHelper_ = new SqlDb(ConfigManager.currentView_, "database.sql",
					null, 1);
			Component.LUASTATE.pushObjectValue(this);
			Component.LUASTATE.setGlobal("luadatabase");

			Component.LUASTATE.gc(LuaState.LUA_GCCOLLECT, 0);

			Component.LUASTATE.LdoString(head.concat(openfunc).concat(closefunc)
					.concat(execfunc).concat(sqladd).concat(sqlinsert)
					.concat(sqlupdate).concat(sqlget).concat(sqldelete));
		} catch (Exception ex) {
			Utils.printException(ex);
		}
	}

	/**
	 * 根据lua打开或者创建数据库
	 * 
	 * @param database
	 * @return 数据库对象
	 */
	public Object open(String database) {
		// Builds a new helper on every call and does not keep it; the script must pass it to
		// close.
		SqlDb dbHelper = new SqlDb(ConfigManager.currentView_, database, null,
				1);
		return dbHelper;
	}

	/**
	 * 根据传过来的数据库对象 关闭数据库
	 * 
	 * @param database
	 */
	public void close(Object database) {
		try {
			// Arguments that are not SqlDb are ignored.
			if (database instanceof SqlDb) {
				SqlDb dbhelper = (SqlDb) database;
				dbhelper.close();
			}
		} catch (Exception ex) {
			Utils.printException(ex);
		}
	}

	/**
	 * 执行数据库的sql语句 查询语句返回查询结果表，其他语句返回错误信息
	 * 
	 * @param database
	 * @param sql
	 * @return
	 */
	public Object exec(Object database, String sql) {
		Object finalResult = null;
		// A null sql or a handle that is not an SqlDb gives a null result.
		if (sql != null && database instanceof SqlDb) {
			SqlDb dbhelper = (SqlDb) database;
			SQLiteDatabase sqldatabase = dbhelper.getWritableDatabase();
			// The check is a case-insensitive prefix test without trimming, so " select ..." with
			// leading whitespace goes to the non-query branch.
			if (sql.toLowerCase().startsWith("select")) {// 使用查询
				try {
					List<Map<String, String>> value = dbhelper
							.executeQuery(sqldatabase, sql);

					// The new table is taken as a LuaObject, popped, and pushed again, so the
					// stack holds just the result table while the rows are added.
					Component.LUASTATE.newTable();
					LuaObject luaTemp = Component.LUASTATE.getLuaObject(-1);
					Component.LUASTATE.pop(1);
					luaTemp.push();
					// Each row becomes a table from column name to value, stored at integer key n
					// starting at 0, so two rows land at keys 0 and 1 rather than 1 and 2.
					for (int n = 0; n < value.size(); n++) {
						Set<String> sets = value.get(n).keySet();
						Iterator<String> nums = sets.iterator();
						Component.LUASTATE.newTable();
						LuaObject luatable = Component.LUASTATE.getLuaObject(-1);
						Component.LUASTATE.pop(1);
						luatable.push();

						while (nums.hasNext()) {
							String temp = nums.next();
							Component.LUASTATE.pushObjectValue(temp);
							Component.LUASTATE.pushObjectValue(value.get(n).get(temp));
							// Stack is outer, row, column, value; setTable(-3) stores row[column]
							// = value and pops the pair.
							Component.LUASTATE.setTable(-3);
						}
						// Pushing outer, n and row gives outer, row, outer, n, row; setTable(-3)
						// sets outer[n] = row, and pop(2) leaves only outer.
						luaTemp.push();
						Component.LUASTATE.pushObjectValue(n);
						Component.LUASTATE.pushObjectValue(luatable);
						Component.LUASTATE.setTable(-3);
						Component.LUASTATE.pop(2);
					}
					Component.LUASTATE.pop(1);
					finalResult = luaTemp;

				} catch (LuaException se) {
					Utils.printException(se);
				} catch (Exception ex) {
					Utils.printException(ex);
				}
			} else {
				// Any exception in the query branch leaves finalResult null.
				String error_code = dbhelper.exec(sqldatabase,
						sql);
				// 只是单步 数据库操作
				String finalerror_;
				// A null or empty code is returned unchanged; otherwise the sql text is removed
				// and everything from the last ':' is cut, so "bad: detail: " + sql becomes "bad:
				// detail"; a message without ':' makes substring throw.
				if (error_code == null || "".equals(error_code)) {
					finalerror_ = error_code;
				} else {
					error_code = error_code.replace(sql, "");
					finalerror_ = error_code.substring(0,
							error_code.lastIndexOf(":"));
				}
				finalResult = finalerror_;
			}
		}
		return finalResult;
	}

	/**
	 * 同步添加数据
	 */
	public void addData(String key, String value) {
		// Calls with a null key are skipped.
		if (dbHelper_ != null) {
			if (key != null) {
				dbHelper_.addData(key, value);
			}
		}
	}

	/**
	 * 插入节点的数据库操作
	 * 
	 * @param id
	 * @param value
	 */
	public void insertData(String id, String value) {
		// Uses the same SqlDb.addData as addData but without the null-key check.
		if (dbHelper_ != null) {
			dbHelper_.addData(id, value);
		}
	}

	/**
	 * 更新数据
	 */
	public void updateData(String id, String value) {
		if (dbHelper_ != null) {
			dbHelper_.updateData(id, value);
		}
	}

	/**
	 * 数据库查询
	 * 
	 * @param key
	 * @return
	 */
	public String getData(String key) {
		if (dbHelper_ != null) {
			// Returns null when the default database could not be created.
			return dbHelper_.getData(key);
		}

		return null;

	}

	/**
	 * 删除数据
	 */
	public boolean deleteData(String key) {
		// Returns false when the default database could not be created.
		boolean isSuccess = false;

		if (dbHelper_ != null) {
			isSuccess = dbHelper_.deleteData(key);
			return isSuccess;
		}

		return isSuccess;
	}
}
