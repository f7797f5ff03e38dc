/*
 * Keeps one row per offline or plug-in resource in a single SQLite table keyed by name. The two
 * saveToDb overloads write through save, find and getEncryptByName read one column back through
 * query, and two delete methods remove one name or every name under a prefix. Each instance works
 * on its own database file.
 */
package com.zalnolia.tools.offstore;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 离线资源数据库：每个资源一行，name / value（描述 JSON 或期望的 SHA-1）/ encrypt（"1" 加密存放，"0" 明文）
 */
public class OffStoreDB extends SQLiteOpenHelper {

    /** 离线资源（offline_resources.db） */
    public static OffStoreDB OFFLINEDB;
    /** 插件（zip）资源（plug_in_resources.db） */
    public static OffStoreDB PLUGDB;

    private static final String TABLE_NAME = "resources";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_VALUE = "value";
    private static final String COLUMN_ENCRYPT = "encrypt";

    public OffStoreDB(Activity activity, String dbFile) {
        super(activity, dbFile, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // name is the primary key, so replace in save overwrites an existing row instead of adding
        // a second one.
        db.execSQL("create table " + TABLE_NAME + "(" + COLUMN_NAME + " text primary key, "
                + COLUMN_VALUE + " blob, " + COLUMN_ENCRYPT + " text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops every stored row and recreates the empty table.
        db.execSQL("drop table if exists " + TABLE_NAME);
        onCreate(db);
    }

    /** 保存（替换）一个文本值，如 client.desc */
    public static void saveToDb(OffStoreDB db, String name, String value) {
        // Leaves encrypt null, so getEncryptByName reports nothing for such rows.
        db.save(name, value, null);
    }

    /** 保存资源的 rev（SHA-1）及是否加密存放 */
    public static void saveToDb(OffStoreDB db, String name, String rev, boolean encrypted) {
        db.save(name, rev, encrypted ? "1" : "0");
    }

    private void save(String name, String value, String encrypt) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, name);
        // Stored as bytes in the platform default charset; a null value throws before anything is
        // written.
        values.put(COLUMN_VALUE, value.getBytes());
        values.put(COLUMN_ENCRYPT, encrypt);
        getWritableDatabase().replace(TABLE_NAME, null, values);
    }

    /** 返回保存的 byte[]，没有时返回 null */
    public Object find(String name) {
        return query(name, COLUMN_VALUE, true);
    }

    /** "1" 加密存放，"0" 明文，没有时返回 null */
    public String getEncryptByName(String name) {
        return (String) query(name, COLUMN_ENCRYPT, false);
    }

    private Object query(String name, String column, boolean blob) {
        Cursor cursor = getReadableDatabase().query(TABLE_NAME, new String[] { column },
                COLUMN_NAME + " = ?", new String[] { name }, null, null, null);
        try {
            // No row for the name gives null rather than an exception.
            if (!cursor.moveToFirst()) {
                return null;
            }
            return blob ? cursor.getBlob(0) : cursor.getString(0);
        } finally {
            cursor.close();
        }
    }

    public void deleteToDB(String name) {
        getWritableDatabase().delete(TABLE_NAME, COLUMN_NAME + " = ?", new String[] { name });
    }

    /** 删除名称以 prefix 开头的所有行（一个 zip 的全部文件，如 "news/"） */
    public void deleteToDBByColumnName(String prefix) {
        // Compares the leading characters exactly, unlike LIKE, so % and _ in the prefix are
        // literal: "news/" removes "news/a.html" but not "newsx".
        getWritableDatabase().delete(TABLE_NAME, "substr(" + COLUMN_NAME + ", 1, length(?)) = ?",
                new String[] { prefix, prefix });
    }
}
