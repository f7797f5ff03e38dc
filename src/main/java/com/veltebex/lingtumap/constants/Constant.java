/*
 * Central store of app-wide static values: service endpoints, map bounds and zoom limits, GPS
 * state codes, handler message and activity request/result codes, and a few mutable globals such
 * as the current position, IMEI and the live-traffic switch. Most fields are compile-time
 * constants, but several are plain statics that other classes read and write, so they act as
 * shared state across the app. CURR_TRAFFIC_FLAG is set and cleared by GridMapLoad's
 * openCurrTraffic and closeCurrTraffic and read by its queueMap, and the longitude/latitude bounds
 * clamp the map center in its computeMaps methods. MAP_SERVER_URI is read from the bundled config
 * asset once, when the class is first initialised.
 */
package com.veltebex.lingtumap.constants;

import android.view.KeyEvent;

import com.zalnolia.tools.utils.Utils;

public final class Constant {
    /**
     * Not final, so it can be reassigned at runtime; every reader sees the current value rather
     * than an inlined copy.
     */
    public static String SEARCH_HOST = "http://mls.engine.map.example/LocalSearch?LocalSearch";

    /**
     * The value ends in "pos=", so the position is appended directly to this string when a request
     * is built.
     */
    public static String CURRENTPOINT_HOST = "http://mld.map.example/gc?pos=";

    /**
     * Ends in "?", so query parameters are appended directly after it.
     */
    public static String BUSSEARCH_HOST = "http://mbus.engine.map.example/bus?";
    // 地图服务地址（Config.txt 的 MAP_SERVER_URI）：瓦片、路况、POI 搜索、公交和逆地理编码
    public static String MAP_SERVER_URI = Utils.getConfigStringFormAsset(null, "MAP_SERVER_URI");
    // 格网图路径
    public static String GRID_MAP_SERVER_ROOT_DIR = "/";
    // 地图移动速度
    public static int GRID_MAP_MOVE_SPEED = 5;
    // 地图路径
    public static final String ROOTPATH = "/data/data/com.veltebex.lingtumap/";
    /**
     * Shared, mutable current position; both coordinates start at 0 until something assigns them.
     */
    public static transient int currentLo = 0;
    public static transient int currentLa = 0;
    // GPS状态
    public static transient byte GPSState = Constant.GPSSTATE_NORMAL;
    // imei号
    public static String imeiInfo = "";
    /**
     * Defaults to "1"; cellid starts empty until it is filled in.
     */
    public static String phoneInfo = "1";
    public static String cellid = "";
    // 网络连接超时时间
    public final static int CONNEC_INTERNET_TIMEOUT = 30000;
    // nettimeout for something else
    public final static int NET_TIME_OUT = 8000;
    // gps reflash timer
    public final static int GPS_REFRESH_TIMER = 300;

    /**
     * GPS state codes 1 to 7, each distinct, stored in GPSState; GPSState can name GPSSTATE_NORMAL
     * before its declaration because the qualified reference is to a compile-time constant.
     */
    public static final byte GPSSTATE_NORMAL = 1;
    public static final byte GPSSTATE_RUN = 2;
    public static final byte GPSSTATE_SUCCESS = 3;
    public static final byte GPSSTATE_FAIL = 4;
    public static final byte GPSSTATE_CANCLE = 5;
    public static final byte GPSSTATE_EXCEPTION = 6;
    public static final byte GPSSTATE_TIMEOUT = 7;

    /**
     * 60 * 1000 evaluates to 60000; it is not final, so it can be changed at runtime.
     */
    public static int DELAY = 60 * 1000;
    // //////定位默认放大比例
    public static int VIEWMAPSCALE = 5;
    // ////地图的放大与缩小的极值
    public static int SCALE_MAX = 17;
    public static int SCALE_MIN = 4;

    // 地图允许的经纬度边界值
    public static int MAX_LONGITUDE = 13657591;
    /**
     * computeMaps and computeMapsM compare State.mCenterLng and mCenterLat directly against these
     * four values and clamp to them, so they share the same integer units as the map center.
     */
    public static int MIN_LONGITUDE = 7340000;
    public static int MAX_LATITUDE = 5523685;
    public static int MIN_LATITUDE = 323936;

    // 个人收藏Id最大值
    public static int myCollectionNum = 20;

    /**
     * Result and action codes in the range 1000 to 1024, one value each, sequential within this
     * block.
     */
    public final static int SEAFAILED = 1000;
    public final static int LOCSEAFAILED = 1001;
    public final static int AROUNDSEAFAILED = 1002;
    public final static int LOCSEARCHSUC = 1003;
    public final static int CURSEARCHSUC = 1004;
    public final static int AROUNDSEARCHSUC = 1005;
    public final static int BUSBSSTARTSEARCHSUC = 1006;
    public final static int BUSBSENDSEARCHSUC = 1007;
    public final static int BUSBSSTARTSEARCHFAILED = 1008;
    public final static int BUSBSENDSEARCHFAILED = 1009;
    public final static int BUSBCSEARCHSUC = 1010;
    public final static int BUSBCSEARCHFAILED = 1011;
    public final static int BUSBCLSEARCHSUC = 1012;
    public final static int BUSBCLSEARCHFAILED = 1013;
    public final static int BUSSEARCH = 1014;
    public final static int BUSTRANSFER = 1015;
    public final static int BUSTRANSFER_START = 1016;
    public final static int BUSTRANSFER_END = 1017;
    public final static int CURPOISEARCH = 1018;
    public final static int CURPOIAROUND = 1019;
    public final static int DRIVERNAVI = 1020;
    public final static int DRIVERNAVI_START = 1021;
    public final static int DRIVERNAVI_END = 1022;
    public final static int LOCALESEARCH = 1023;
    public final static int AROUNDSEARCH = 1024;

    // 公交汽车经纬度
    public static final int BUS_LNG_LAT_POS = 0;
    // 公交汽车名
    public static final int BUS_NAME_POS = 1;


    /**
     * Codes 1 to 3; they are distinct only within this group.
     */
    public final static int MYPOS_AROUNDSEARCH = 1;
    public final static int MYPOS_BACKMAP = 2;
    public final static int MYPOS_CALCROUTE = 3;

    /**
     * Map state codes 4000 to 4012; MapMsg.MSG_LONGPRESS continues the range at 4013.
     */
    public final static int MAP_STATE_BROWSE = 4000;
    public final static int MAP_STATE_SETSTART = 4001;
    public final static int MAP_STATE_SETEND = 4002;
    public final static int MAP_STATE_VIEWROUTE = 4003;
    public final static int MAP_STATE_VIEWMYPOS = 4004;
    public final static int MAP_STATE_SEARCHRESULT = 4005;
    public final static int MAP_STATE_AROUNDRESULT = 4006;
    public final static int MAP_STATE_SEARCHDETAIL_DIRECT = 4007;
    public final static int MAP_STATE_SEARCHDETAIL_INDIRECT = 4008;
    public final static int MAP_STATE_SELECTSTART = 4009;
    public final static int MAP_STATE_SELECTEND = 4010;
    public final static int MAP_STATE_SEARCHLIST = 4011;
    public final static int MAP_STATE_CHANGE = 4012;

    /**
     * Values in this block are not all distinct (MYPOSINFO and SEARCH are both 1), so a code from
     * it identifies an action only within the context that reads it.
     */
    public final static int CLEAR = 6;
    public final static int MARK = 7;
    public final static int MYPOSINFO = 1;
    public final static int SEARCH = 1;
    public final static int CITYSELECT = 2;
    public final static int LAYER = 4;
    public final static int MYPOISION = 5;
    public final static int ROUTE = 3;
    public final static int HELP = 8;
    public final static int ABOUT = 9;
    public final static int CLEARCACHE = 12;
    public final static int SNS = 13;
    public final static int REFRESHBUBBLE = 100;
    /**
     * Byte-sized message codes 8 to 12, distinct from each other.
     */
    public final static byte MSG_CITYLIST_OK = 8;
    public final static byte MSG_GRID_OK = 9;
    public final static byte MSG_GRID_FAILED = 10;
    public final static byte MSG_GRID_CACHE = 11;
    public final static byte MSG_GRID_ERROR = 12;

    /**
     * Base 5000; the three derived codes are 5001, 5002 and 5003.
     */
    public final static int DEALUPDATE = 5000;
    public final static int DEALUPDATEDOWN = DEALUPDATE + 1;
    public final static int DEALUPDATEDOWNFAILD = DEALUPDATE + 2;
    public final static int DEALUPDATENONEWVERSION = DEALUPDATE + 3;

    /**
     * CITYLIST is derived as 2000 + 1 = 2001.
     */
    public final static int CITYLISTVERTION = 2000; // CITYVERTION
    public final static int CITYLIST = CITYLISTVERTION + 1; // CITYLIST
    /**
     * Byte codes 20 and 21 reporting the outcome of a city list update.
     */
    public final static byte CITYLIST_UPDATE_SUCC = 20;
    public final static byte CITYLIST_UPDATE_FAIL = 21;

    /**
     * String keys, each with a different value, used to tag data by search type.
     */
    public final static String KEYLOCAL = "keylocal";
    public final static String KEYBUS = "keybus";
    public final static String KEYCURPOI = "keycur";
    public final static String KEYAROUND = "keyaround";
    public final static String KEYPOINAME = "keypoiname";

    /**
     * Key names for latitude and longitude values.
     */
    public final static String LAT = "lat";
    public final static String LON = "lon";

    /**
     * At 20 frames per second each frame lasts 1000 / 20 = 50 ms, so 6 frames take 6 × 50 = 300,
     * the same as ANIMATION_TIME.
     */
    public final static int ANIMATION_TIME = 300;
    public final static int ANIMATION_FRAMES = 6;
    public final static int ANIMATION_FPS = 20;

    /**
     * Bound to Android's D-pad center key code.
     */
    public final static int DIRECTION_KEYCODE = KeyEvent.KEYCODE_DPAD_CENTER;
    public final static int DIALOG_ABOUT = 1;

    public static final int SWITCHSTARTEND = 10;// 起点终点互换
    public final static int UPDATE = 11;

    /**
     * Request codes run 1 to 7 and result codes 1 to 14; a request value may equal a result value
     * (iBusEditActivityRequest and iSearchResultActivityResultRoute are both 5), since the two are
     * matched separately.
     */
    public final static int iSearchActivityRequest = 1;
    public final static int iSearchActivityResult = 1;

    public final static int iProSelectActivityRequset = 2;
    public final static int iProSelectActivityResult = 2;

    public final static int iPoiInfoListActivityRequest = 3;
    public final static int iPoiInfoListActivityResult = 3;


    public final static int iSearchResultActivityRequest = 4;
    public final static int iSearchResultActivityResultMap = 4;
    public final static int iSearchResultActivityResultRoute = 5;
    public final static int iSearchResultActivityResultAround = 6;
    public final static int iSearchResultActivityResultPhone = 7;

    public final static int iBusEditActivityRequest = 5;
    public final static int iBusEditActivityResultSetStart = 8;
    public final static int iBusEditActivityResultSetEnd = 9;
    public final static int iBusEditActivityResultShowStarts = 10;
    public final static int iBusEditActivityResultShowEnds = 11;
    public final static int iBusEditActivityResultWrapper = 12;

    public final static int iBusPlanActivityRequest = 6;
    public final static int iBusPlanActivityResult = 13;

    public final static int iBusDetailActivityRequest = 7;
    public final static int iBusDetailActivityResult = 14;

    /**
     * Location of the update descriptor text file.
     */
    public final static String UPDATEVERSION_HOST = "http://mobile.map.example/mac/mac_update.txt";

    /**
     * 实时路况是否打开的标志
     */
    public static boolean CURR_TRAFFIC_FLAG = false;

    /**
     * Set to the clock time when the class is initialised.
     */
    public static long CURR_TRAFFIC_TIMESTAMP = System.currentTimeMillis();

    /**
     * 300000 ms is 5 minutes; GridMapLoad.openCurrTraffic uses it as the period of its traffic
     * refresh timer.
     */
    public static long CURR_TRAFFIC_REFRESH = 300000; // 单位毫秒,5分钟刷新一次

    /**
     * Same endpoint as CITYLIST_HOST, differing only in the key query parameter.
     */
    public static final String CITYLISTVERSION_HOST = "http://mcity.map.example/getltadmin?key=version";
    public static final String CITYLIST_HOST = "http://mcity.map.example/getltadmin?key=citylist";

    // 城市范围: {最小经度, 最大经度, 最小纬度, 最大纬度}
    public static long[][] cityRegion = {
            {11583729, 11722834, 3937324, 4059322},
            {12100450, 12192103, 3067227, 3197034},
            {12324366, 12400873, 4159515, 4192223},
            {11375591, 11447529, 2244260, 2284606},
            {10383009, 10430924, 3051633, 3083554},
            {10641473, 10667668, 2943561, 2966399},
            {11307813, 11351563, 2298958, 2323958},
    };

    // 发给客户端 Handler 的地图消息
    public static final class MapMsg {
        // 长按地图，obj 为 MotionEvent
        public static final int MSG_LONGPRESS = 4013;
    }

    // 防止构造方法被调用
    private Constant() {
    }

}
