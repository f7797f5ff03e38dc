/*
 * Holds process-wide settings and constants in static fields. These include server addresses set
 * at runtime, request path fragments, text sizes, map tiling values, colors, and flags for click,
 * back-key and login-timeout states. Nothing synchronizes these fields, so each reader sees
 * whatever the last writer stored. SERVER_URI, SERVER_URI_NO_PORT and LIGHTPOLE_USERAGENT stay
 * null until code assigns them, as IPLayout and makeUserAgent do.
 */
package com.dalvanor.sme;

import android.app.Activity;

public final class ConfigManager {
	
	
	/**
	 * Static reference to an Activity, kept for as long as this class is loaded or until it is
	 * replaced.
	 */
	public static Activity currentView_;
	public static boolean isDivClicking = false;
	public static boolean isTrClicking = false;
	public static boolean  isKeyBackClick = false;
	public static boolean closePhylistener = false;
	public static String logcat = "true";
	
	public static final boolean IMAGE_TRANSPARENCY          = true;   // 图片透明

	public static boolean FOR_RYT_USE = false;
	static String phoneModel_ = "Android1.5";
	/**
	 * Builds "LightPoleClient/" + v_ + "/" + p_, so p_ "X" with v_ "2.0" gives
	 * "LightPoleClient/2.0/X". It also stores the result in LIGHTPOLE_USERAGENT, so that field is
	 * set only after this has run once.
	 */
	final static String makeUserAgent(String p_, String v_) {
		StringBuffer buf = new StringBuffer("LightPoleClient/");
		buf.append(v_); buf.append("/");
		buf.append(p_);
		LIGHTPOLE_USERAGENT = buf.toString();
		return LIGHTPOLE_USERAGENT;
	}
	
	public static int ENCRYPT_LEN = 2048;
	public static int SIZE_IMGWAITLOAD = 15;
	public static int SIZE_TABBAR=16;
	public static int SIZE_SMALL = 20; // 可用于小标题和列表标题
	public static int SIZE_MEDIUM = 24;
	public static int SIZE_LARGE = 30;

	
	public static String SERVER_URI;             
	public static String SERVER_URI_LOGIN = "phone/getui?";
	
	public static String LIGHTPOLE_USERAGENT;
//login		
	public static final String CERTIFICATE_PATH     ="rootCA";         // root根证书下载路径
	/**
	 * The same address with its trailing ":port" removed, assigned together with SERVER_URI.
	 */
	public static String SERVER_URI_NO_PORT;	
	/**
	 * Milliseconds: 20 * 1000 is 20 seconds.
	 */
	public static final int TIMECONNECTTIMEOUT         = 20*1000;
	/**
	 * Fragments ending in "?" are followed by query parameters when a request is built.
	 */
	public static String CLIENT_HELLO  = "/user/hello?";
	public static String CLIENT_KEY_EXCHANGE = "/user/exchange?";
	public static String CLIENT_FACILITY_HELLO = "/user/handshake?";
	public static String CLIENT_APPVERIFY  = "/user/appverify?";

	public static String LOGIN_URI            = "phone_s/login?";
	public static String SESSION_KEY          = "phone/get_keys?";
	public static String ASK_PHONE_NUM        = "phone_s/ask_phone?";
	public static String LOGOUT_URI           = "phone_s/logout?";
	public static String ACCOUNT_DETAILS      = "phone/set?";
	public static String COLLECTION_LIST_URI  = "collection/list";
	public static String CHANNEL_URI          = "channel/def?";
	public static String RUNAPP_URI           = "/app_s/run?";
	public static String ADD_POI_URI          = "location/add?";	
	public static String DEL_POI_URI          = "location/delete?";
	public static String SAVE_POI_URI         = "app/save_poi?";
	public static String MAP_URI              = "/ebank/get_img?";
	public static String GET_PIC_URI          = "map/get_pic?";
	public static String GEOCODE_URI          = "geocode?";
	public static String REV_GEOCODE_URI      = "geocode/revname?";	
	public static String SENDLOG_URI          = "elog?";
	public static String ATOMPUB_URI          = "atompub/action?";
	public static final int BASE_LAT_LENGTH_BOC = 34332;
	public static final int BASE_LON_LENGTH_BOC = 34332;
	public final static String PDF_PATH = "GDB";
	
	public static String DEFAULTTEXT = "点击这里输入……";
	public static String DEFAULT_LOCATION = "31.2380000,121.51670000";
	public static String DEFAULT_LOCATION_NAME = "陆家嘴，上海";
	public static boolean USE_PRESET_LOCATION   = false;
	public static boolean USE_MANUAL_LOCATION   = false;     // 手动定位
	public static int PRESET_LOCATION_LON =  116488680;//北京
	public static int PRESET_LOCATION_LAT =  39952480;
	
	public final static int  PIXELS_PER_TILE              = 128;
	public final static int  POIS_PER_SCREEN              = 9;
	public final static int  DEF_ZOOM_LEVEL_PER_TILE      = 4;
	public final static int  MAX_ZOOM_LEVEL               = 15;	
	public final static int  BASE_LENGTH_EXTEND           = 100;   // 默认每屏向外扩展100像素的正方形范围内的地图信息
	public final static int BASE_LON_LENGTH              = 5493;  // 一个2Bytes映射到的实际地图经度跨度(微度)
	public final static int minRadius_ = 15; // 最小半径
	/**
	 * As an Android ARGB color, the alpha byte is 0xA0 (160 of 255) and red, green and blue are
	 * zero.
	 */
	public final static int      DEFAULT_TRANSPARENCY     = 0xA0000000;
    /**
     * Entry i is 2 to the power i, for i from 0 to 14, which gives 15 entries, one per level up to
     * MAX_ZOOM_LEVEL.
     */
    public final static  int[]  ZOOM_UNIT_PER_TILE ={1,2,4,8,16,32,64,128,256,512,1024,2048,4096,8192,16384};

	
	/**
	 * Unlike the other colors, this one is package-private.
	 */
	static final int COLOR_SELECT = 0xFF5A8AB5;
	public final static int COLOR_OUTERMOST = 0xFFFFFFFF;
	public final static int COLOR_DKGRAY = 0xFF444444;	
	public final static int COLOR_GRAY = 0xFF888888;
	public final static int COLOR_GREEN = 0xFF00FF00;
	public final static int COLOR_DKGREEN = 0xFF02400F;	 
	public final static int COLOR_WHITE = 0xFFFFFFFF;
	public static boolean isTlsTimeOut = false;	
	public static boolean isLoginTimeOut = false;
	public static boolean isUnLoginTimeOut = false;
	//声明是否是从登陆（即判断为从登陆页面经过欢迎页面进入）
	public static boolean app_LoginStatus =false ;
	public static boolean info_ShowLoading =false ;
	public static boolean dealOrDaikuan = false;
	public static String bottom_show = "bottom_show";
}
