/*
 * Wraps SQLiteOpenHelper around a single table whose name and columns come from mutable static
 * fields, and offers helpers to insert, update, delete and read name/value rows. Some overloads
 * take a web view and report back by loading a "javascript:callback(...)" URL after the database
 * work. Others run raw SQL on a database object passed in as Object and do nothing unless it is a
 * SQLiteDatabase. insert, update and delete work on separate FIELD_* columns keyed by FIELD_id.
 * Most methods catch exceptions and log them instead of throwing.
 */
package com.zalnolia.tools.datastorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalnolia.tools.ui.LPWebView;
import com.zalnolia.tools.utils.Utils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * sql语句操作
 * 
 * 
 */
public class SqlDb extends SQLiteOpenHelper {

	/**
	 * These are read each time a statement is built, so setSQlAttribute must run before the table
	 * is created or queried for the new names to apply.
	 */
	public static String DATABASE_NAME = "database.sql";
	public static int DATABASE_VERSION = 1;
	public static String TABLE_NAME = "databuffer";
	public static String COLUMN_ID = "_id";
	public static String COLUMN_NAME = "name";
	public static String COLUMN_VALUE = "value";

	public static String FIELD_id = "_id";
	public static final String FIELD_VERSION = "version";
	public static final String FIELD_TEXT = "todo_text";
	public static final String FIELD_DATE = "date";

	public SqlDb(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * Replaces the shared static settings for every SqlDb instance at once.
	 */
	public static void setSQlAttribute(String databaseName, int databaseVersion, String tableName, String columnId, String columnName,
			String columnValue) {
		DATABASE_NAME = databaseName;
		DATABASE_VERSION = databaseVersion;
		TABLE_NAME = tableName;
		COLUMN_ID = columnId;
		COLUMN_NAME = columnName;
		COLUMN_VALUE = columnValue;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Builds, with the default names, "create table databuffer(_id integer primary key
		// autoincrement,name varchar(20),value varchar(100))".
		db.execSQL("create table ".concat(TABLE_NAME).concat("(").concat(COLUMN_ID).concat(" integer primary key autoincrement,")
				.concat(COLUMN_NAME).concat(" varchar(20),").concat(COLUMN_VALUE).concat(" varchar(100))"));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and recreates it empty, so stored rows are lost.
		db.execSQL(new StringBuffer().append("DROP TABLE IF EXISTS ").append(TABLE_NAME).toString());
		onCreate(db);
	}

	/**
	 * 执行sql：成功返回null，失败返回错误信息
	 * 
	 * @param db
	 * @param sqlstr
	 * @return
	 */
	public String exec(Object db, String sqlstr) {
		// Returns null both on success and when db is not a SQLiteDatabase, so null alone does not
		// prove that the statement ran.
		java.lang.String ret = null;
		try {

			if (db instanceof SQLiteDatabase) {
				((SQLiteDatabase) db).execSQL(sqlstr);
			}
			return ret;
		} catch (android.database.sqlite.SQLiteException e) {
			ret = e.getMessage();
			return ret;
		} catch (Exception e) {
			ret = e.getMessage();
			Utils.printException(e);
			return ret;

		}
	}

	/**
	 * 执行查询，每行以列名到值的Map返回
	 * 
	 * @param db
	 * @param sqlstr
	 * @return
	 */
	public List executeQuery(Object db, String sqlstr) {
		// Every column value is read with getString, so numbers come back as strings. A failure
		// keeps any rows already collected, and a non-SQLiteDatabase argument gives an empty list.
		Map row = null;
		List ret = new ArrayList();
		if (db instanceof SQLiteDatabase) {
			SQLiteDatabase sqDB = (SQLiteDatabase) db;
			try {
				Cursor c;
				c = sqDB.rawQuery(sqlstr, null);
				while (c.moveToNext()) {
					row = new HashMap();
					for (int i = 0; i < c.getColumnCount(); i++) {
						row.put(c.getColumnName(i), c.getString(i));
					}
					ret.add(row);
				}
			} catch (Exception e) {
				Utils.printException(e);
			}
		}
		return ret;
	}

	/**
	 * 插入数据
	 */
	public long insert(String id, String version, byte[] todoText) {
		try {
			// The date column is set to the current time in milliseconds since the epoch.
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(FIELD_id, id);
			values.put(FIELD_VERSION, version);
			values.put(FIELD_TEXT, todoText);
			values.put(FIELD_DATE, System.currentTimeMillis());
			long rowId = db.insert(TABLE_NAME, null, values);
			return rowId;
		} catch (Exception e) {
			Utils.printException(e);
			// An exception returns 0. A failed insert that does not throw returns
			// SQLiteDatabase.insert's own -1.
			return 0;
		}
	}

	/**
	 * 更新数据
	 */
	public void update(String id, String version, byte[] todoText) {
		try {
			SQLiteDatabase db = getWritableDatabase();

			// 对字段进行了限制
			String where = FIELD_id + " = ?";
			// The id is bound as a parameter for the "?" rather than joined into the SQL text.
			String[] whereValue = { id };
			// 方法同插入
			ContentValues values = new ContentValues();
			values.put(FIELD_VERSION, version);
			values.put(FIELD_TEXT, todoText);
			values.put(FIELD_DATE, System.currentTimeMillis());

			db.update(TABLE_NAME, values, where, whereValue);
		} catch (Exception e) {
			Utils.printException(e);
		}
	}

	/**
	 * 删除数据
	 */
	public void delete(String id) {
		try {
			SQLiteDatabase db = getWritableDatabase();

			// 位于更新的条件限制上
			String where = FIELD_id + " = ?";
			String[] whereValue = { id };
			// whereValue是一个数组，依次对应where条件中“?”里的数据

			db.delete(TABLE_NAME, where, whereValue);
		} catch (Exception e) {
			Utils.printException(e);
		}
	}

	/**
	 * 查询所有的行
	 */
	public Cursor select() {
		// The caller owns the returned cursor and must close it.
		SQLiteDatabase db = getReadableDatabase();

		return db.query(TABLE_NAME, null, null, null, null, null, null);

	}

	public void open() {
		// Opening a writable database is what triggers onCreate or onUpgrade when they are needed.
		getWritableDatabase();
	}

	public void close(Object db) {
		if (db instanceof SQLiteDatabase) {
			SQLiteDatabase sqDB = (SQLiteDatabase) db;
			if (sqDB.isOpen()) {
				sqDB.close();
			}
		}
	}

	/**
	 * 插入数据
	 */
	public void addData(String name, String value) {
		try {
			// The name column has no unique constraint, so adding the same name twice stores two
			// rows.
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(COLUMN_NAME, name);
			values.put(COLUMN_VALUE, value);
			db.insert(TABLE_NAME, null, values);
		} catch (Exception e) {
			Utils.printException(e);
		}
	}

	/**
	 * For jsinterface 插入数据
	 */
	public void addData(LPWebView.MyLPWebView view, String name, String value, String successCallBackName) {

		insertData(view, name, value, successCallBackName);
	}

	/**
	 * For jsinterface 插入数据，成功后回调页面的 successCallBackName()
	 */
	public void insertData(LPWebView.MyLPWebView view, String name, String value, String successCallBackName) {
		addData(name, value);
		// The callback runs right after addData returns, even if addData caught and logged a
		// failure.
		view.loadUrl("javascript:".concat(successCallBackName).concat("();"));
	}

	/**
	 * 更新数据
	 */
	public void updateData(String name, String value) {
		try {
			// Every row with the given name is updated. If no row matches, nothing is inserted.
			SQLiteDatabase db = getWritableDatabase();

			// 对字段进行了限制
			String where = COLUMN_NAME + "=?";
			String[] whereValue = { name };
			// 方法同插入
			ContentValues values = new ContentValues();
			values.put(COLUMN_VALUE, value);

			db.update(TABLE_NAME, values, where, whereValue);
		} catch (Exception e) {
			Utils.printException(e);
		}
	}

	/**
	 * For jsinterface 更新数据
	 */
	public void updateData(LPWebView.MyLPWebView view, String name, String value, String successCallBackName) {
		try {
			SQLiteDatabase db = getWritableDatabase();

			// 对字段进行了限制
			String where = COLUMN_NAME + " = ?";
			String[] whereValue = { name };
			// 方法同插入
			ContentValues values = new ContentValues();
			values.put(COLUMN_VALUE, value);

			db.update(TABLE_NAME, values, where, whereValue);
			view.loadUrl("javascript:".concat(successCallBackName).concat("();"));
		} catch (Exception e) {
			Utils.printException(e);
		}
	}

	/**
	 * 删除数据
	 */
	public boolean deleteData(String name) {
		try {
			SQLiteDatabase db = getWritableDatabase();

			// 位于更新的条件限制上
			String where = COLUMN_NAME + " = ?";
			String[] whereValue = { name };

			// Returns true only when at least one row was removed.
			if (db.delete(TABLE_NAME, where, whereValue) > 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			Utils.printException(e);
			return false;
		}
	}

	/**
	 * 查询数据
	 */
	public String getData(String name) {

		SQLiteDatabase db = getReadableDatabase();
		String data = null;
		Cursor cursor = db.rawQuery("select ".concat(COLUMN_VALUE).concat(" from ").concat(TABLE_NAME).concat(" where ")
				.concat(COLUMN_NAME).concat(" = ?"), new String[] { name });
		try {
			// If several rows share the name, the last one read wins; with no match the result
			// stays null.
			while (cursor.moveToNext()) {// 判断游标是否有数据
				int valueIndex = cursor.getColumnIndex(COLUMN_VALUE);
				data = cursor.getString(valueIndex);
			}
		} catch (Exception e) {
			Utils.printException(e);
		} finally {
			cursor.close();
			db.close();
		}
		return data;
	}

	/**
	 * For js interface 查询数据
	 */
	public void getData(LPWebView.MyLPWebView view, String name, String successCallBackName) {

		SQLiteDatabase db = getReadableDatabase();

		Cursor cursor = db.rawQuery("select ".concat(COLUMN_VALUE).concat(" from ").concat(TABLE_NAME).concat(" where ")
				.concat(COLUMN_NAME).concat(" = ?"), new String[] { name });
		try {
			// Only the first matching row is used, and with no match the callback is never called.
			if (cursor.moveToNext()) {// 判断游标是否有数据
				int valueIndex = cursor.getColumnIndex(COLUMN_VALUE);
				String data = cursor.getString(valueIndex);
				// JSONObject.quote escapes the value into a quoted JavaScript string literal, so
				// quotes or newlines in the data cannot break the callback call.
				view.loadUrl("javascript:".concat(successCallBackName).concat("(").concat(JSONObject.quote(data)).concat(");"));
			}
		} catch (Exception e) {
			Utils.printException(e);
		} finally {
			cursor.close();
			db.close();
		}
	}

	/**
	 * 打开一个数据库
	 */
	public SQLiteDatabase open(String path) {
		SQLiteDatabase db = null;
		try {
			// Opens the file at path, creating it if it does not exist; on SQLiteException the
			// error is logged and null is returned.
			db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.CREATE_IF_NECESSARY);
		} catch (SQLiteException e) {
			Utils.printException(e);
		}
		return db;
	}

}
