/*
 * Groups the app's named preference stores into one object. The constructor opens a PreferenceDB
 * for each of ten store names. Callers then read or write string values through readString and
 * storeString, passing one of those stores and a key. initStorage calls init on the message list,
 * session and point-of-interest stores.
 */
package com.zalnolia.tools.datastorage;

import android.app.Activity;

/**
 * for andriod use to implement RMS
 */
public class PackageManagerAndroid {

	// static string variables
	public static final String PERM_DB = "LightPole_DB";
	public static final String SESSION_DB = "LP_SESSION";
	public static final String MAP_DB = "LP_MAP_DB";
	public static final String USERCODE_DB = "UserCode_DB";
	public static final String BANKUSERCODE_DB = "BankUserCode_DB";
	public static final String TMSUSERCODE_DB = "TmsUserCode_DB";
	public static final String POI_DB = "LP_POI";
	public static final String CHANNEL_HISTORY_DB = "LP_CHANNEL_HISTORY"; // 渠道历史
	public static final String MSGSUM_DB = "LP_MESSAGE_LIST";
	public static final String LOGIN_DB = "LP_LOGIN_DB";
	public static final String AUTOTEXT_DB = "AutoText_DB";
	public static final String SAVEPROPERTY_DB = "SAVEPROPERTY_DB";
	public static final String ISFIRST_DB = "ISFIRST_DB";
	public static final String ANDROID_DB = "ANDROID_DB";
	public static final String ISNEED_HANDLEPRERESOURCE ="ISNEED_HANDLEPRERESOURCE";

	/**
	 * Key names for entries inside a store, unlike the _DB constants above, which name the stores
	 * themselves.
	 */
	public static final String RMSKEY_COOKIE = "cookie";
	public static final String RMSKEY_LOCATION = "initlocation";
	public static final String RMSKEY_POI = "initpoi";

	public static final String RMSKEY_USERID = "userid"; // 用户上次登录时填写的用户名
	public static final String RMSKEY_CURRENTMAP = "map";
	public static final String RMSKEY_GATEWAY = "gateway"; // java网关
	public static final String RMSKEY_CHANNELSORT = "chsort"; // 渠道的排序(外网内网)
	public static final String RMSKEY_CHANNELID = "initchannel";
	public static final String RMSKEY_LOGINKEY = "loginkey"; // 用户上次成功登录时使用的模块
	public static final String RMSKEY_ZOOM_LEVEL = "defZoomL"; // 地图缩放级别
	public static final String RMSKEY_QUERY_STRING = "queryString";
	public static final String RMSKEY_CHANNEL_DEFAULT = "chDefShows";
	public static final String RMSKEY_CHANNEL_APP = "app_channels";// 默认包含的app大类
	public static final String RMSKEY_FIRST_LOGIN = "isFirstLogin";// 判断是否是第一次登录
	public static final String RMSKEY_CHANNEL_USERNAME = "channelUser"; // 用户上次登录时填写的用户名
	public static final String RMSKEY_CHANNEL_PASSWORD = "channelPassword";
	public static final String RMSKEY_CHANNEL_REALID = "channeRealId"; // 渠道id
	public static final String RMSKEY_MESSAGE_LIST = "messages_list";// 消息列表
	public static final String RMSKEY_LOGODATA= "gogo_data";// logo数据
	public static final String RMSKEY_LAUNCH_SCREEN = "isShowLS";//启动页是否显示
	public static final int CHANNELS_HISTORY_SIZE = 5;
	public static final String RMSKEY_LOCATION_HISTORY = "location_history";

	public final PreferenceDB userCodeDB_;
	public final PreferenceDB autoTextDB_;
	public final PreferenceDB SAVEPROPERTYDB_;
	/**
	 * Static, so each new instance replaces it, and all code sees the store opened by the most
	 * recent constructor call; the same holds for ANDROIDDB.
	 */
	public static PreferenceDB LUADB;
	public final PreferenceDB sqlSizeDB_;
	public static PreferenceDB ANDROIDDB;
	private String pendingKey = null;
	private boolean storageInitialized = false;
	public boolean isInitStorage_ = false;
	public final PreferenceDB permDB_;
	public final PreferenceDB messageSummaryDB_;
	public final PreferenceDB sessionDB_;
	public final PreferenceDB poiDB_;
	/**
	 * These are instance fields, not static ones. Their initializers run before the constructor
	 * body, so they already hold their names when the constructor passes them to PreferenceDB.
	 */
	public final String LUA_DB = "LUA_DB";
	public final String SQLSIZE_DB = "SQLSIZE_DB";

	/**
	 * Constructor for PackageManagerAndroid
	 * 
	 * @param instance
	 */
	public PackageManagerAndroid(Activity instance) throws Exception {
		permDB_ = new PreferenceDB(instance, PERM_DB);
		messageSummaryDB_ = new PreferenceDB(instance, MSGSUM_DB);
		sessionDB_ = new PreferenceDB(instance, SESSION_DB);
		poiDB_ = new PreferenceDB(instance, POI_DB);
		userCodeDB_ = new PreferenceDB(instance, USERCODE_DB);
		autoTextDB_ = new PreferenceDB(instance, AUTOTEXT_DB);
		SAVEPROPERTYDB_ = new PreferenceDB(instance, SAVEPROPERTY_DB);
		LUADB = new PreferenceDB(instance, LUA_DB);
		// If this store or a later one fails to open, the exception leaves the constructor after
		// LUADB has already been reassigned.
		sqlSizeDB_ = new PreferenceDB(instance, SQLSIZE_DB);
		ANDROIDDB = new PreferenceDB(instance, ANDROID_DB);

	}

	/**
	 * to read the data of record and destroy this record
	 * 
	 * @param db
	 * @return String
	 */
	public String readString(PreferenceDB db, String key) throws Exception {

		// Passes the key straight to the store's readAndDestroy and returns its result unchanged;
		// a null db fails here with a NullPointerException.
		return db.readAndDestroy(key);
	}

	/**
	 * to store the data of record
	 * 
	 * @param db
	 */
	public void storeString(PreferenceDB db, String key, String str) throws Exception {
		// A null value is skipped, so it never overwrites what the key already holds, while an
		// empty string is still written.
		if (null != str) {
			db.write(key, str);
		}
	}

	/**
	 * to initial database
	 */
	public void initStorage() throws Exception {
		// Set before the init calls, so it stays true even if one of them throws; only these three
		// of the ten stores are initialized here.
		isInitStorage_ = true;
		messageSummaryDB_.init();

		sessionDB_.init();

		poiDB_.init();
	}

}
