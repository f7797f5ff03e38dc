package com.zalnolia.tools.datastorage;

import org.json.JSONArray;

/**
 * this is a common interface for DB operation
 * 
 *
 */
public interface DBOptionInterface {

	/**
	 * execute sql without return value
	 * 
	 * @param sql
	 * @return
	 */
	Object exec(String sql);

	/**
	 * 
	 * execute sql with a return value
	 * 
	 * @param sql
	 * @return
	 */
	JSONArray find(String sql);

}
