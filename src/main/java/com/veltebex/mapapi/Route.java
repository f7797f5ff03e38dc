/*
 * Fetches transit route plans from the map server and holds one parsed plan. calculateRoute stores
 * the start, target and city on the Route it is called on, makes a request to BUSSEARCH_HOST and
 * passes the XML reply to the inner RouteXmlParser. The parser reads those same fields to build
 * every Route and BusSegment it creates. Each parsed Route keeps its transfer count, weight,
 * length, final walk leg and an ordered list of segments, and its getters index that list by
 * transfer count.
 */
package com.veltebex.mapapi;

import android.content.Context;
import android.util.Xml;
import android.widget.Toast;

import com.veltebex.lingtumap.constants.Constant;
import com.veltebex.lingtumap.net.NetRequestFunc;

import java.io.FileInputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class Route {
	
	/**
	 * Every type is reported as bus whatever the argument, while isDrive and isWalk report false
	 * for every type.
	 */
	public static boolean isBus(int iBusType) {
		return true;
	}
	
	public static boolean isDrive(int iBusType) {
		return false;
	}
	
	public static boolean isWalk(int iBusType) {
		return false;
	}
	
	public static String BUSSEARCH_HOST = Constant.MAP_SERVER_URI + "/bus?";
	/**
	 * Inner, non-static parser, so each Route and BusSegment it builds takes mStartPos, mTargetPos
	 * and mCity from the enclosing Route. Before parse runs, getRoutes returns null and getBusType
	 * returns 0.
	 */
	private class RouteXmlParser {
        //标记，方便处理不同标签
        private final String mTagBus = "bus";
        private final String mTagChangeRoute = "changeroute";
        private final String mTagLine = "line";
        private final String mTagWalk = "walk";
        private final String mTagStartStop = "startStop";
        private final String mTagEndStop = "endStop";
        private final String mTagStartGeo = "startGeo";
        private final String mTagEndGeo = "endGeo";
        private final String mTagEndToDes = "endToDes";
        private String mPendingText = null;
        //输入流
        private FileInputStream mInputStream = null;
        private XmlPullParser mParser;
        /**
         * Finished plans, appended at each closing changeroute tag; every parse call starts a new
         * list.
         */
        private List mRoutes;
        //当前的Route和Segment
        private Route mCurRoute;
        private BusSegment mCurSegment;
        //返回的方案类型
        private int mBusType = 0;
        private int mBusCount = 0; //公车方案数目

        /**
         * 获得搜索返回方案数据类型
         * @return 方案类型
         */
        public int getBusType() {
            return mBusType;
        }
        /**
         * Returns 1 when content is null (empty list), 0 when the closing bus tag is reached or
         * the type attribute is non-zero, and -1 when the XML ends without a closing bus tag or
         * anything throws. For example, type="1" returns 0 at once with an empty list, so only
         * getBusType tells the two 0 cases apart.
         */
        public int parse(String content) {
            int iRet = 1;
            mRoutes = new ArrayList();
            // Created before any tag is read, so the first changeroute and line elements fill
            // these objects.
            mCurRoute = new Route(mStartPos, mTargetPos);
            mCurSegment = new BusSegment();
            mCurSegment.mCity = mCity;
            if (content != null) {
                try {
                    mParser = Xml.newPullParser();
                    mParser.setInput(new StringReader(content));
                    int eventType = mParser.getEventType();
                    // Counts as failed until the closing bus tag resets it to 0, so a truncated
                    // document yields -1.
                    iRet = -1;
                    //使用Parser进行解析
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_TAG: //开始标签
                                // Lowercasing plus equalsIgnoreCase makes tag matching
                                // case-insensitive.
                                String mName = mParser.getName().toLowerCase();
                                if (mName.equalsIgnoreCase(mTagBus)) { //公车，获取类型和方案数
                                	// A missing or non-numeric attribute makes parseInt throw, and
                                	// the catch below turns that into -1; the same holds for every
                                	// numeric attribute read here.
                                	mBusType = Integer.parseInt(mParser.getAttributeValue(null, "type"));
                                    if(mBusType != 0) {
                                    	//非公车，直接返回，不解析非公车
                                    	return 0;
                                    }
                                    mBusCount = Integer.parseInt(mParser.getAttributeValue(null, "count"));
                                } else if (mName.equalsIgnoreCase(mTagChangeRoute)) { //换乘公车方案
                                    // Transfer count; getStepCount and getTargetPlace assume the
                                    // plan holds times + 1 line segments.
                                    mCurRoute.mChangeTimes = Integer.parseInt(mParser.getAttributeValue(null, "times"));
                                    mCurRoute.mWeight = Integer.parseInt(mParser.getAttributeValue(null, "weight"));
                                    mCurRoute.mLength = Integer.parseInt(mParser.getAttributeValue(null, "distance"));
                                } else if (mName.equalsIgnoreCase(mTagLine)) { //公车路线
                                    mCurSegment.miRID = Integer.parseInt(mParser.getAttributeValue(null, "rid"));
                                    mCurSegment.miRSID = Integer.parseInt(mParser.getAttributeValue(null, "rsid"));
                                    mCurSegment.mLineName = mParser.getAttributeValue(null, "name");
                                    mCurSegment.miViaStopNum = Integer.parseInt(mParser.getAttributeValue(null, "viaStopNum"));
                                    mCurSegment.miViaDistance = Integer.parseInt(mParser.getAttributeValue(null, "viaDistance"));
                                } else if (mName.equalsIgnoreCase(mTagWalk)) {  //设置步行
                                    // Walk, startStop and endStop data go to the segment that is
                                    // currently open, which is the one committed at the next
                                    // closing line tag.
                                    mCurSegment.miWalkDis = Integer.parseInt(mParser.getAttributeValue(null, "distance"));
                                    mCurSegment.mstrWalkDir = mParser.getAttributeValue(null, "direction");
                                } else if (mName.equalsIgnoreCase(mTagStartStop)) { //设置起站
                                    mCurSegment.miStartID = Integer.parseInt(mParser.getAttributeValue(null, "sid"));
                                    mCurSegment.miStartSID = Integer.parseInt(mParser.getAttributeValue(null, "ssid"));
                                    mCurSegment.mstrStartName = mParser.getAttributeValue(null, "name");
                                    mCurSegment.miStartNodeNum = Integer.parseInt(mParser.getAttributeValue(null, "nodeNum"));
                                    mCurSegment.mfStartLon = Float.parseFloat(mParser.getAttributeValue(null, "lo"));
                                    mCurSegment.mfStartLat = Float.parseFloat(mParser.getAttributeValue(null, "la"));
                                } else if (mName.equalsIgnoreCase(mTagEndStop)) { //设置终点站
                                    mCurSegment.miEndID = Integer.parseInt(mParser.getAttributeValue(null, "sid"));
                                    mCurSegment.miEndSID = Integer.parseInt(mParser.getAttributeValue(null, "ssid"));
                                    mCurSegment.mstrEndName = mParser.getAttributeValue(null, "name");
                                    mCurSegment.miEndNodeNum = Integer.parseInt(mParser.getAttributeValue(null, "nodeNum"));
                                    mCurSegment.mfEndLon = Float.parseFloat(mParser.getAttributeValue(null, "lo"));
                                    mCurSegment.mfEndLat = Float.parseFloat(mParser.getAttributeValue(null, "la"));
                                } else if (mName.equalsIgnoreCase(mTagStartGeo)) {
                                    //忽略
                                } else if (mName.equalsIgnoreCase(mTagEndGeo)) {
                                    //忽略
                                } else if (mName.equalsIgnoreCase(mTagEndToDes)) {
                                    mCurRoute.mWalkDistanceToDes = Integer.parseInt(mParser.getAttributeValue(null, "distance"));
                                    mCurRoute.mWalkDirectionToDes = mParser.getAttributeValue(null, "direction");
                                }
                                 break;
                            case XmlPullParser.END_TAG:  //结束标签
                                String mNameEnd = mParser.getName().toLowerCase();
                                //针对特定标签，在标签结束时添加元素
                                if (mNameEnd.equalsIgnoreCase(mTagLine)) //公车路线
                                {
                                    // Committing the segment and opening a fresh one keeps one
                                    // line's attributes out of the next; the new segment is
                                    // stamped with the city again.
                                    mCurRoute.mSegs.add(mCurSegment);
                                    mCurSegment = new BusSegment();
                                    mCurSegment.mCity = mCity;
                                } else if (mNameEnd.equalsIgnoreCase(mTagChangeRoute)) //公车方案
                                {
                                    // The next plan reuses the enclosing start and target
                                    // positions; the open segment is not reset here.
                                    mRoutes.add(mCurRoute);
                                    mCurRoute = new Route(mStartPos, mTargetPos);
                                } else if (mNameEnd.equalsIgnoreCase(mTagBus)) //文档结束
                                {
                                    iRet = 0; //正常
                                }
                                break;
                            default:
                            	break;
                        }
                        eventType = mParser.next();
                    }

                } catch (Exception e) {
                    // Plans completed before the failure stay in mRoutes, so getRoutes can return
                    // a partial list.
                    iRet = -1; //解析出错
                }
            }
            return iRet;
        }
        public List getRoutes() {
            return mRoutes;
        }
    }
	
	/**
	 * Stays -100 until calculateRoute gets a reply; after that it holds the reply's bus type.
	 */
	private int mErrorCode = -100;
	private int mChangeTimes;       //换乘次数
	private int mWeight;            //换乘权值
	private int mWalkDistanceToDes; //步行到目的地的距离
	private String mWalkDirectionToDes; //步行到目的地的方向
	private int mLength;			//公车方案总长度
	private String mCity;		//公车单段所在城市	
    protected String mStartPlace;
    protected String mTargetPlace;
    private GeoPoint mStartPos; //开始位置
    private GeoPoint mTargetPos;  //终点位置
    /**
     * BusSegment objects in riding order, one for each line; index 0 is the first boarding.
     */
    protected List mSegs; //线段列表
    
	/**
     * 构造函数。
     * @param startPos  开始位置坐标.
     * @param targetPos 终点位置坐标.
     */
	public Route(GeoPoint startPos, GeoPoint targetPos) {
        mStartPos = startPos;
        mTargetPos = targetPos;
        mSegs = new ArrayList();
    }
	
	/**
     * 计算公车路线
     * @param strCity              搜索城市 
     * @param geoStart             开始点坐标.
     * @param geoTarget            终点坐标.
     * @return List<Route>
     */
    public List  calculateRoute(Context con,String strCity,GeoPoint geoStart, GeoPoint geoTarget,int iMaxRoute) throws UnsupportedEncodingException {
        mStartPos = geoStart;
        mTargetPos = geoTarget;
        mCity=strCity;
        StringBuffer strParam = new StringBuffer();
        // Coordinates are kept in units of 1e-5 degrees; dividing by 100000.0 gives degrees, so
        // 11639750 becomes 116.3975.
        String strGeo = "&slo=" + Double.toString(geoStart.getLongitudeE5() / 100000.0) + "&sla=" + Double.toString(geoStart.getLatitudeE5() / 100000.0)+"&elo=" + Double.toString(geoTarget.getLongitudeE5() / 100000.0) + "&ela=" + Double.toString(geoTarget.getLatitudeE5() / 100000.0);
        
        strParam.append("tp=bc&cy=" + strCity + strGeo + "&mn=10" + "&st=1");
        // The whole query, its = and & separators included, is percent-encoded as GBK and appended
        // to the host.
        String sURL = URLEncoder.encode(strParam.toString(), "GBK");
        String sRet = NetRequestFunc.NetSyncRequestForString(Route.BUSSEARCH_HOST + sURL);
       
        if (sRet != null) {
            RouteXmlParser parser = new RouteXmlParser();
            // The error code is taken from the bus type rather than from parse's return value.
            parser.parse(sRet);
            mErrorCode = parser.getBusType();
            return parser.getRoutes();
        } else {
            if (con != null) {
                Toast.makeText(con, "数据连接中断，请确认您的网络", Toast.LENGTH_LONG).show();
            }
            return null;
        }
    }
    //使用MapActivity计算公交路线
    public List  calculateRoute(MapActivity con,String strCity,GeoPoint geoStart, GeoPoint geoTarget,int iMaxRoute) throws UnsupportedEncodingException {
        mStartPos = geoStart;
        mTargetPos = geoTarget;
        mCity=strCity;
        StringBuffer strParam = new StringBuffer();
        String strGeo = "&slo=" + Double.toString(geoStart.getLongitudeE5() / 100000.0) + "&sla=" + Double.toString(geoStart.getLatitudeE5() / 100000.0)+"&elo=" + Double.toString(geoTarget.getLongitudeE5() / 100000.0) + "&ela=" + Double.toString(geoTarget.getLatitudeE5() / 100000.0);
        
        strParam.append("tp=bc&cy=" + strCity + strGeo + "&mn=10" + "&st=1");
        String sURL = URLEncoder.encode(strParam.toString(), "GBK");
        String sRet = NetRequestFunc.NetSyncRequestForString(Route.BUSSEARCH_HOST + sURL);
        // The reply is turned into bytes with the platform default charset and decoded as UTF-8
        // before parsing.
        String levl = sRet == null ? null : new String((sRet).getBytes(), "UTF-8"); //解码
        if (levl != null) {
            RouteXmlParser parser = new RouteXmlParser();
            parser.parse(levl);
            mErrorCode = parser.getBusType();
            return parser.getRoutes();
        } else {
            if (con != null) {
                Toast.makeText(con, "数据连接中断，请确认您的网络", Toast.LENGTH_LONG).show();
            }
            return null;
        }
    }
	
	public int getMode() {
        return 0;
    }

    public int getLength() {
        return mLength;
    }

    public int getStepCount() {
        // One more segment than transfers: a plan with times 1 rides two lines.
        return mChangeTimes+1;
    }

    public String getStepedDescription(int index) {
		// Indexes above the transfer count give null; a negative index reaches mSegs.get and
		// throws.
		if(index > mChangeTimes) {
			return null;
		}
		else {
			BusSegment seg = (BusSegment)mSegs.get(index);
			return seg.mLineName;
		}
    }

    public String getOverview() {
        return null;
    }

    public GeoPoint getLowerLeftPoint() {
        return null;
    }

    public GeoPoint getUpperRightPoint() {
        return null;
    }

    /**
     * 获取出发地方
     * @return String
     */
    public String getStartPlace() {
        // Throws IndexOutOfBoundsException when the plan has no segments.
        return ((BusSegment)mSegs.get(0)).mstrStartName;
    }

    /**
     * 获取目的地。
     * @return String.
     */
    public String getTargetPlace() {
        // The last segment is read at index mChangeTimes, which relies on the segment count being
        // transfers + 1.
        return ((BusSegment)mSegs.get(mChangeTimes)).mstrEndName;
    }

    public Segment getStep(int i ) {
		// Same bound as getStepedDescription; the element is cast to Segment, so mSegs must hold
		// Segment instances.
		if( i > mChangeTimes) {
			return null;
		}
		else {
			return (Segment) mSegs.get(i);
		}
    }
    public int getSegmentIndex(Segment s) {
        return 0;
    }

    /**
     * 获得错误码
     * @return 错误码
     */
    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * 获取步行所到终点方向。
     * @return String
     */
    public String getWalkDirectionToDes() {
        return mWalkDirectionToDes;
    }

    /**
     * 获取步行所到终点距离。
     * @return int
     */
    public int getWalkDistanceToDes() {
        return mWalkDistanceToDes;
    }

    /**
     * 获取开始位置坐标。
     * @return GeoPoint
     */
    public GeoPoint getStartPos() {
        return mStartPos;
    }

    /**
     * 获取目的地经纬度坐标。
     * @return GeoPoint
     */
    public GeoPoint getTargetPos() {
        return mTargetPos;
    }

}
