package com.zalnolia.tools.datastorage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.zalnolia.tools.utils.Utils;

/**
 * RmsDatabase used for android rms data storage
 * 
 * 
 */
public class RmsDatabase {
	public static final String PREFS_NAME = "BOC2";
	// activity
	Activity activity;
	/** shared preferences **/
	protected SharedPreferences store_;
	/** database name **/
	private final String dbName;

	/**
	 * Constructor.
	 * 
	 * @param context
	 */
	public RmsDatabase(Activity context, String name) {
		dbName = name;
		activity = context;
		// Each database name maps to its own private preferences file.
		store_ = activity.getSharedPreferences(dbName, Context.MODE_PRIVATE);
	}

	/**
	 * delete
	 * 
	 * @param key
	 */
	public void delete(String key) {
		Editor editor;
		try {
			editor = store_.edit();
			editor.remove(key);
			// commit() writes synchronously. Failures are logged, not rethrown.
			editor.commit();
		} catch (Exception ex) {
			Utils.printException(ex);
		}
	}

	/**
	 * delete database
	 * 
	 * @throws Exception
	 */
	protected void deleteDB() throws Exception {
		// Clears the file only. The in-memory records of a PreferenceDB are left as they are.
		Editor editor = store_.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * read the value of key, empty string if absent
	 * 
	 * @param key
	 * @return String
	 */
	public String get(String key) {

		String str = null;

		try {
			// A missing key gives an empty string. null is returned only if getString throws, for
			// example when the stored value is not a String.
			str = store_.getString(key, "");
		} catch (Exception ex) {
			Utils.printException(ex);
		}
		return str;
	}

	/**
	 * save key-value
	 * 
	 * @param key
	 * @param value
	 */
	public void save(String key, String value) {
		Editor editor;
		try {
			editor = store_.edit();
			editor.putString(key, value);
			editor.commit();
		} catch (Exception ex) {
			Utils.printException(ex);
		}
	}

}
