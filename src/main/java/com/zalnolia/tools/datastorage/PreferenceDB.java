/*
 * Keeps an in-memory Hashtable of key/value Records that mirrors the preference store inherited
 * from RmsDatabase. init() copies every stored entry into that table, the read methods answer only
 * from the table, and each write goes to the table and then to save/delete. The FIFO write stores
 * entries under "key&seq" names and renumbers the sequences so one key can be moved or added to
 * the end, and the entry at sequence 0 is dropped when the limit is reached. shiftRecords is the
 * helper that closes the gap left by a moved entry.
 */
package com.zalnolia.tools.datastorage;

import android.app.Activity;

import com.zalnolia.tools.utils.Utils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * PreferenceDB use for android preference for data storage
 * 
 * 
 */

public class PreferenceDB extends RmsDatabase {
	/**
	 * Pairs a key with its string value; the FIFO code rewrites key directly when it renumbers a
	 * record.
	 */
	static class Record {

		private String key;

		private String value;

		public Record(String k, String v) {
			key = k;
			value = v;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

	}

	/** the records */
	private Hashtable records;

	/**
	 * Constructor for PreferenceDB.
	 * 
	 * @param instance
	 * @param name
	 * @throws Exception
	 */
	PreferenceDB(Activity instance, String name) throws Exception {
		super(instance, name);
		records = new Hashtable();
	}

	/**
	 * init PreferenceDB
	 * 
	 * @throws Exception
	 */
	public void init() throws Exception {
		// Exceptions are caught and logged here, so callers never see one even though the
		// signature declares it; a failed load leaves the table with whatever had been read so
		// far.
		try {
			// 初始化
			Map allData = store_.getAll();
			if (allData != null) {

				allData.size();
				Iterator i = allData.entrySet().iterator();

				if (i != null) {
					while (i.hasNext()) {

						// Every stored value is turned into a String with toString, whatever type
						// the store held.
						Map.Entry me = (Map.Entry) i.next();

						String key = me.getKey().toString();

						String recordData = me.getValue().toString();
						Utils.printOutToConsole("key :    " + key + "                value:" + recordData);
						Record model = (Record) records.get(key);
						// Only possible if init runs again on a filled table; the existing Record
						// is updated in place rather than replaced.
						if (model != null) {
							model.setValue(recordData);

							Utils.printOutToConsole("*** ERROR *** duplicate record: key " + key);
						} else {
							model = new Record(key, recordData);
							records.put(key, model);

							Utils.printOutToConsole("get record: key " + key + " value " + recordData);
						}
					}
				}
			}
		} catch (Exception e) {
			Utils.LogD("LPC", "PreferenceDB-init-ex:" + e.toString());
		}

	}

	/**
	 * to read the data of record and destroy this record
	 * 
	 * @param key
	 * @return String
	 */
	public String readAndDestroy(String key) {
		// The record is removed from the in-memory table only; nothing is passed to delete here.
		String value = null;
		Record model = (Record) records.get(key);
		if (model == null) {
			value = null;
		} else {
			records.remove(key);
			value = model.getValue();
		}
		return value;
	}

	/**
	 * to read the system keys
	 * 
	 * @return String[]
	 */
	public String[] readKeys() {
		// Keys come out in Hashtable enumeration order, not sorted by their "&seq" suffix, so
		// callers must not rely on position.
		Enumeration enumration = records.keys();
		Vector holder = new Vector(2);

		while (enumration.hasMoreElements()) {
			holder.addElement((String) enumration.nextElement());
		}
		String[] keys = new String[holder.size()];

		for (int i = 0; i < holder.size(); i++) {
			keys[i] = (String) holder.elementAt(i);
		}

		holder.removeAllElements();
		return keys;
	}

	/**
	 * to read the data of record
	 * 
	 * @param key
	 * @return Record model
	 */
	public Record readRmsRecord(String key) {
		Record model = (Record) records.get(key);
		return model;
	}

	/**
	 * to read the data of record
	 * 
	 * @param key
	 * @return String value
	 */
	public String readValue(String key) {
		String value = null;
		Record model = (Record) records.get(key);
		if (model == null) {
			value = null;
		} else {
			value = model.getValue();
		}
		return value;
	}

	/**
	 * to write the data of record
	 * 
	 * @param key
	 * @param str
	 */
	public void write(String key, String str) throws Exception {
		// The in-memory entry is replaced first, then save is called with the same key and value.
		records.put(key, new Record(key, str));
		save(key, str);
	}

	/**
	 * to write the data of record
	 * 
	 * @param key
	 * @param value
	 * @param isFIFO
	 *            指定是否采用先进先出，未采用则覆盖
	 * @param limited
	 *            最大存取条数
	 */
	public void write(String key, String value, boolean isFIFO, int limited) throws Exception {
		// Without FIFO this is a plain overwrite. With FIFO, if limited is zero or negative, none
		// of the branches match and nothing is written.
		if (!isFIFO) {
			write(key, value);
		} else {
			String realKey;
			String sysKey;
			Record model;
			String[] keys;
			Utils.printOutToConsole("Add key: " + key + " value: " + value);
			int position;
			keys = readKeys();
			// Below the limit: a key already present is moved to the last sequence, otherwise it
			// is appended. With a&0 and b&1 stored, writing "c" gives c&2; writing "a" makes
			// shiftRecords turn b&1 into b&0, and then a&1 gets the new value.
			if (limited > 0 && records.size() < limited) {

				for (int i = 0; i < keys.length; i++) {
					// Keys without "&" leave realKey empty, so they only match an empty key
					// argument.
					realKey = "";
					sysKey = keys[i];
					position = sysKey.indexOf("&");
					if (position >= 0) {
						realKey = sysKey.substring(0, position);
					}
					if (realKey.equals(key)) {
						shiftRecords(keys, sysKey, key);
						write(key.concat("&").concat(String.valueOf(keys.length - 1)), value);
						return;
					}
				}
				write(key.concat("&").concat(String.valueOf(records.size())), value);
			} else if (limited > 0 && records.size() == limited) {
				// At the limit, a key that is already stored is moved to the end exactly as in the
				// branch above, with no eviction.
				for (int i = 0; i < keys.length; i++) {
					realKey = "";
					sysKey = keys[i];
					position = sysKey.indexOf("&");
					if (position >= 0) {
						realKey = sysKey.substring(0, position);
					}
					if (realKey.equals(key)) {
						shiftRecords(keys, sysKey, key);
						write(key.concat("&").concat(String.valueOf(keys.length - 1)), value);
						return;
					}
				}
				// Otherwise the oldest entry, the one with sequence 0, is removed from the table
				// and passed to delete.
				for (int i = 0; i < keys.length; i++) {
					sysKey = keys[i];
					position = sysKey.indexOf("&");
					if (position >= 0) {
						int seq = Integer.parseInt(sysKey.substring(position + 1));
						if (seq == 0) {
							records.remove(sysKey);
							delete(sysKey);
							break;
						}
					}
				}
				// Every remaining entry moves down one sequence: it is deleted under its old name
				// and saved under the new one.
				String[] remainingRecords = readKeys();
				for (int i = 0; i < remainingRecords.length; i++) {
					sysKey = remainingRecords[i];
					position = sysKey.indexOf("&");
					if (position >= 0) {
						int seq = Integer.parseInt(sysKey.substring(position + 1));
						realKey = sysKey.substring(0, position);
						if (seq > 0) {
							seq--;
							model = (Record) records.get(sysKey);
							records.remove(sysKey);
							delete(sysKey);
							model.key = realKey.concat("&").concat(String.valueOf(seq));
							records.put(realKey.concat("&").concat(String.valueOf(seq)), model);
							save(model.key, model.getValue());
						}
					}
				}
				// The new value takes the freed last slot. With limited 3 and a&0, b&1, c&2
				// stored, writing "d" leaves b&0, c&1, d&2.
				write(key.concat("&").concat(String.valueOf(limited - 1)), value);
				remainingRecords = readKeys();
				for (int i = 0; i < remainingRecords.length; i++) {
					String k = remainingRecords[i];
					model = (Record) records.get(k);
					Utils.printOutToConsole("Key: " + k + " Value: " + model.getValue());
				}
			} else if (limited > 0 && records.size() > limited) {
				// Over the limit, the entries with sequences from size-limited-1 down to 0 are
				// removed. With size 5 and limited 3 that removes &1 and &0, and the new entry is
				// then written as key&5, using the key count read before the removals.
				int seq = records.size() - limited - 1;
				while (seq >= 0) {
					for (int i = 0; i < keys.length; i++) {
						sysKey = keys[i];
						position = sysKey.indexOf("&");
						if (position >= 0) {
							// reuse position to hold the record's sequence number
							position = Integer.parseInt(sysKey.substring(position + 1));
						}
						if (position == seq) {
							records.remove(sysKey);
							delete(sysKey);
							break;
						}
					}
					seq--;
				}
				write(key.concat("&").concat(String.valueOf(keys.length)), value);
			}
		}
	}

	/**
	 * 挪动数据
	 * 
	 * @param keys
	 * @param key
	 * @param instanceKey
	 */
	private void shiftRecords(String[] keys, String key, String instanceKey) {

		// Every key in keys is expected to contain "&"; substring(0, -1) would throw for one that
		// does not.
		String realKey;
		String sysKey;

		// 取得位置
		int position = key.indexOf("&");
		if (position >= 0) {

			int seq = Integer.parseInt(key.substring(position + 1));
			Record model;
			// Each record whose sequence is above the moved record's sequence is renamed one
			// lower, both in the table and through delete/save.
			for (int i = 0; i < keys.length; i++) {
				sysKey = keys[i];
				model = readRmsRecord(sysKey);
				position = sysKey.indexOf("&");
				realKey = sysKey.substring(0, position).trim();
				int index = Integer.parseInt(sysKey.substring(position + 1));
				if (index > seq) {
					records.remove(sysKey);
					delete(sysKey);
					model.key = realKey.concat("&").concat(String.valueOf(index - 1));
					records.put(realKey.concat("&").concat(String.valueOf(index - 1)), model);
					save(model.key, model.getValue());
				}
			}
			// The moved record is renamed to instanceKey&(keys.length-1) only in the table; save
			// is not called here because the caller's following write stores that key with the new
			// value.
			model = readRmsRecord(key);
			records.remove(key);
			delete(key);
			model.key = instanceKey.concat("&").concat(String.valueOf(keys.length - 1));
			records.put(instanceKey.concat("&").concat(String.valueOf(keys.length - 1)), model);
		}
	}
}
