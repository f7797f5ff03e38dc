/*
 * SQLite store for publish-subscribe data in four tables: nodes, items, subscriptions and read
 * marks, created on first open along with a root collection node. Callers pass whole SQL strings:
 * exec runs a statement and reports failure as a message, and find runs a query and turns each row
 * into a JSON object of strings. Both methods are synchronized on the helper and open and close
 * the database on every call. ServiceManager's constructor sets the static xmppDB field that holds
 * the shared instance.
 */
package com.zalnolia.tools.androidpn.client;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.zalnolia.tools.datastorage.DBOptionInterface;
import com.zalnolia.tools.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * xmpp SQLLite数据库操作
 *
 */
public class XMPPDB extends SQLiteOpenHelper implements
		DBOptionInterface {

	public static final String ITEM_COLUMN_ID = "item_id";
	public static final String ITEM_COLUMN_NODEID = "node_id";
	public static final String ITEM_COLUMN_TITLE = "title";
	public static final String ITEM_COLUMN_SUMMARY = "summary";
	public static final String ITEM_COLUMN_CONTENT = "content";
	public static final String ITEM_COLUMN_TYPE = "type";
	public static final String ITEM_COLUMN_TIME = "time";

	public static final String NODE_COLUMN_ID = "node_id";
	public static final String NODE_COLUMN_NAME = "node_name";
	public static final String NODE_COLUMN_TYPE = "type";
	public static final String NODE_COLUMN_PARENTID = "parent_id";
	public static final String NODE_COLUMN_LAST_INDEX = "last_index";

	public static final String Subs_COLUMN_USERID = "uid";
	public static final String Subs_COLUMN_NODEID = "node_id";

	public static final String Read_COLUMN_USERID = "uid";
	public static final String Read_COLUMN_NODEID = "node_id";
	public static final String Read_COLUMN_ITEMID = "item_id";
	
	/**
	 * Two spare varchar(20) columns appended to every table that onCreate builds.
	 */
	private final String	reserveKey1		= "reserve1";
	private final String	reserveKey2		= "reserve2";

	public static final int Table_ITEMS_MAX = 100;

	// 数据库名称
	public static final String DATABASE_NAME = "xmpppubsub.db";
	/**
	 * These public fields are not final and are read while onCreate builds its SQL, so their
	 * values at first creation fix the stored table names and the root node id.
	 */
	public static String Root_Node_ID = "ebank_root";
	public static String TABLE_NODE = "pubsub_nodes";
	public static String TABLE_ITEM = "pubsub_items";
	public static String TABLE_Subscriptions = "pubsub_subscriptions";
	public static String TABLE_Read = "pubsub_read";
	
	public static XMPPDB xmppDB;
	
	/**
	 * Version 1 with the default cursor factory; SQLiteOpenHelper calls onCreate the first time
	 * the named file is opened without a schema.
	 */
	public XMPPDB(Context context, String name) {
		super(context, name, null, 1);
	}

	@Override
	public synchronized Object exec(String sql) {
		// Empty or null SQL is not run, and the returned string looks like any other failure to a
		// caller that only checks for null.
		if (TextUtils.isEmpty(sql)) {
			return "sql is null";
		}
		// Stays null on success, so a null return means the statement ran; any exception puts its
		// message here instead.
		Object result = null;
		SQLiteDatabase db = null;
		try {
			Utils.LogI("XMPP", "exec sql:" + sql);
			db = getWritableDatabase();
			db.execSQL(sql);
		} catch (SQLiteException e) {
			result = e.getMessage();
			Utils.printException(e);
		} catch (Exception e) {
			result = e.getMessage();
			Utils.printException(e);
		} finally {
			if ((db != null) && (db.isOpen())) {
				db.close();
			}
		}
		return result;
	}

	@Override
	public synchronized JSONArray find(String sql) {
		JSONArray jsonResult = new JSONArray();
		// Empty SQL gives an empty array, the same result as a query that matches no rows.
		if (TextUtils.isEmpty(sql)) {
			return jsonResult;
		}
		Cursor cursor = null;
		SQLiteDatabase db = null;
		Utils.printOutToConsole("exec sql:" + sql);
		try {
			db = getReadableDatabase();
			cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				int count = cursor.getColumnCount();
				JSONObject item = new JSONObject();
				// Each column becomes a key holding its value as text, with NULL and empty both
				// stored as an empty string, and a later column with the same name overwrites an
				// earlier one. For example, a row with node_id ebank_root and node_name NULL gives
				// node_id ebank_root and an empty node_name.
				for (int i = 0; i < count; i++) {
					String key = cursor.getColumnName(i);
					String value = cursor.getString(i);
					if(TextUtils.isEmpty(value)){
						value = "";
					}
					item.put(key, value);
				}
				jsonResult.put(item);
			}
		} catch (Exception e) {
			Utils.printException(e);
		} finally {
			if ((cursor != null) && (!cursor.isClosed())) {
				cursor.close();
			}
			if ((db != null) && (db.isOpen())) {
				db.close();
			}
		}
		return jsonResult;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each table is created in its own try block, so one failure does not stop the rest.
		try {
			StringBuffer createString = new StringBuffer();
			createString.append("create table ").append(TABLE_NODE).append("(");
			createString.append(NODE_COLUMN_ID).append(" varchar(20) primary key,");
			createString.append(NODE_COLUMN_NAME).append(" varchar(20),");
			createString.append(NODE_COLUMN_TYPE).append(" varchar(20), ");
			createString.append(NODE_COLUMN_PARENTID).append(" varchar(20),");
			createString.append(NODE_COLUMN_LAST_INDEX).append(" varchar(20),");
			createString.append(reserveKey1).append(" varchar(20),");
			createString.append(reserveKey2).append(" varchar(20)");
			createString.append(")");
			
			Utils.LogI("XMPP", "create table pubsub_nodes SQL:"+createString);
			db.execSQL(createString.toString());
			// 插入根节点
			StringBuffer sb = new StringBuffer();
			sb.append("INSERT INTO ").append(TABLE_NODE).append(" (");
			sb.append(NODE_COLUMN_ID).append(" ,");
			sb.append(NODE_COLUMN_NAME).append(" ,");
			sb.append(NODE_COLUMN_TYPE).append(" , ");
			sb.append(NODE_COLUMN_PARENTID).append(") ");
			sb.append(" VALUES ('").append(Root_Node_ID).append("' ,");
			sb.append("'").append("").append("' ,");
			sb.append("'").append("collection").append("' , ");
			sb.append("'").append("").append("')");
			db.execSQL(sb.toString());
		} catch (Exception e) {
			Utils.printOutToConsole("create table pubsub_nodes failed");
			Utils.printException(e);
		}
		try {
			StringBuffer createString = new StringBuffer();
			createString.append("create table ").append(TABLE_ITEM).append("(");
			createString.append(ITEM_COLUMN_ID).append(" varchar(20) ,");
			createString.append(ITEM_COLUMN_NODEID).append(" varchar(20),");
			createString.append(ITEM_COLUMN_TITLE).append(" varchar(50), ");
			createString.append(ITEM_COLUMN_SUMMARY).append(" varchar(100),");
			createString.append(ITEM_COLUMN_CONTENT).append(" varchar(100),");
			createString.append(ITEM_COLUMN_TYPE).append(" varchar(20),");
			createString.append(ITEM_COLUMN_TIME).append(" varchar(20),");
			createString.append(reserveKey1).append(" varchar(20),");
			createString.append(reserveKey2).append(" varchar(20),");
			// The key is the pair of item id and node id, so the same item id may appear once in
			// each node.
			createString.append(" primary key(").append(ITEM_COLUMN_ID).append(",").append(ITEM_COLUMN_NODEID).append(")");
			createString.append(")");
			Utils.LogI("XMPP", "create table pubsub_items SQL:"+createString);
			db.execSQL(createString.toString());
		} catch (Exception e) {
			Utils.printOutToConsole("create table pubsub_items failed");
			Utils.printException(e);
		}
		try {
			StringBuffer createString = new StringBuffer();
			createString.append("create table ").append(TABLE_Subscriptions).append("(");
			createString.append(Subs_COLUMN_USERID).append(" varchar(20) ,");
			createString.append(Subs_COLUMN_NODEID).append(" varchar(20),");
			createString.append(reserveKey1).append(" varchar(20),");
			createString.append(reserveKey2).append(" varchar(20),");
			createString.append(" primary key(").append(Subs_COLUMN_USERID).append(",").append(Subs_COLUMN_NODEID).append(")");
			createString.append(")");
			
			Utils.LogI("XMPP", "create table subscription SQL:"+createString);
			db.execSQL(createString.toString());
		} catch (Exception e) {
			Utils.printOutToConsole("create table subscription failed");
			Utils.printException(e);
		}
		try {
			StringBuffer createString = new StringBuffer();
			createString.append("create table ").append(TABLE_Read).append("(");
			createString.append(Read_COLUMN_USERID).append(" varchar(20) ,");
			createString.append(Read_COLUMN_NODEID).append(" varchar(20),");
			createString.append(Read_COLUMN_ITEMID).append(" varchar(20),");
			createString.append(reserveKey1).append(" varchar(20),");
			createString.append(reserveKey2).append(" varchar(20),");
			// The key is user and node only, so each user has at most one read row per node, and
			// item_id holds a single item for that pair.
			createString.append(" primary key(").append(Read_COLUMN_USERID).append(",").append(Read_COLUMN_NODEID).append(")");
			createString.append(")");
			Utils.LogI("XMPP", "create table pubsub_read SQL:"+createString);
			db.execSQL(createString.toString());
		} catch (Exception e) {
			Utils.printOutToConsole("create table pubsub_read failed");
			Utils.printException(e);
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);

		db.isReadOnly();
	}
	/**
	 * The constructor fixes the version at 1, so this is not reached, and nothing here migrates an
	 * existing schema.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
