/*
 * Holds one bus leg of a route: the boarding and alighting stations, walk data, the stops passed
 * and the shape of the line. netTrack builds a query from the city plus the SID and node-number
 * fields, fetches XML from the map server's bus endpoint, and hands the reply to an inner parser.
 * That parser refills the shared lists mLstPassStopName, mLstPassStopPos and mLstShape.
 * Coordinates held as float degrees become E5 integers by multiplying by 100000 and truncating.
 */
package com.veltebex.mapapi;

import android.util.Log;
import android.util.Xml;

import com.veltebex.lingtumap.constants.Constant;
import com.veltebex.lingtumap.net.NetRequestFunc;

import java.io.FileInputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * 公交段
 *
 */

public class BusSegment extends Segment {		

	protected String mFirstStation = null;		//第一个公交站名称
	protected String mLastStation = null;		//最后一个公交站名称
	protected String mLineName = null;			//公交路线名称
	protected int miRID = 0;					//起点对应的道路编号
	protected int miRSID = 0;					//起点对应的道路SID
	protected int miViaStopNum = 0;				//途经公交站点数量
	protected int miViaDistance = 0;			//途经距离
	protected int miWalkDis = 0;				//步行距离	
	protected String mstrWalkDir = null;		//步行方向
	protected int miStartID = 0;				//步行起始节点
	protected int miStartSID = 0;				
	protected String mstrStartName = null;
	protected int miStartNodeNum = 0;	
	protected float mfStartLon = 0;				//步行起始经度坐标
	protected float mfStartLat = 0;
	protected int miEndID = 0;
	protected int miEndSID = 0;	
	protected String mstrEndName = null;
	protected int miEndNodeNum = 0;	
	protected float mfEndLon = 0;				//步行结束经度坐标
	protected float mfEndLat = 0;
	/**
	 * Filled in parallel by the parser: entry k here and entry k of mLstPassStopPos describe the
	 * same station.
	 */
	protected List mLstPassStopName = new ArrayList();	//途经公交站名称
	protected List mLstPassStopPos = new ArrayList();	//途经公交站位置
	protected String mCity;		//启航，终点所在城市
	
	private static String baseUrl = Constant.MAP_SERVER_URI + "/bus?";
	public BusSegment()
	{
		super();
		// Gives mLstShape a fresh list, which the parser fills with GeoPoint shape points.
		mLstShape = new ArrayList();
	}
	public String getLineName()
	{
		return mLineName;
	}
	
	/**
	 * 获取下客站点名称
	 * @return 下客站点名称
	 */
	public String getOffStationName()
	{
		return mstrEndName;
	}
	
	/**
	 * 获取下客站点位置
	 * @return 下客站点位置
	 */
	public GeoPoint getOffStationPoint()
	{
		// Example: 116.5 degrees becomes 11650000; any fraction past five decimals is cut off, not
		// rounded.
		int lon = (int)(mfEndLon * 100000);
		int lat = (int)(mfEndLat * 100000);
		return new GeoPoint(lat, lon);
	}
	
	/**
	 * 获取上客站点名称
	 * @return 上客站点名称
	 */
	public String getOnStationName()
	{
		return mstrStartName;
	}
	
	/**
	 * 获取上客站点位置
	 * @return 上客站点位置
	 */
	public GeoPoint getOnStationPoint()
	{
		int lon = (int)(mfStartLon * 100000);
		int lat = (int)(mfStartLat * 100000);
		return new GeoPoint(lat, lon);
	}
	
	/**
	 * 获取途经站点点位置
	 * @return List类型变量，存储的是途经站点的GeoPoint类型坐标
	 */
	public List getPassStationPoints()
	{
		// Returns the live list, so callers see, and can change, what the next parse clears.
		return mLstPassStopPos;
	}
	
	/**
	 * 获取途经站点名称
	 * @return List类型变量，存储的是途经站点的名称及相关信息
	 */
	public List getPassStations()
	{
		return mLstPassStopName;
	}		
	
	/**
	 * 获取途经站数量
     * @return 途经站的个数
	 */
	public int getStopNumber()
	{
		return miViaStopNum;
	}
	
	/**
	 * 获取步行信息（方向）
	 * @return 返回路线的方向（东南西北）
	 */
	public String getWalkDirection()
	{
		return mstrWalkDir;
	}
	
	/**
	 * 获取步行信息（距离）
	 * @return 步行距离
	 */
	public int getWalkDistance()
	{
		return miWalkDis;
	}
	
	/**
	 * 获取公交段轨迹信息
	 * 
	 * */
	public int netTrack() throws UnsupportedEncodingException
	{
		//拼接URI参数				
		StringBuffer strb = new StringBuffer();								
		// The id parameter joins miRSID, miStartSID, miStartNodeNum, miEndNodeNum and miEndSID in
		// that order, separated by commas.
		strb.append("tp=bcl" + "&cy=" + mCity + "&id=" + miRSID + ","+miStartSID + ","
			+ miStartNodeNum + "," + miEndNodeNum + "," + miEndSID);

		//联网获取数据
		String strJson = baseUrl + URLEncoder.encode(strb.toString(), "GBK");
		String strResult = NetRequestFunc.NetSyncRequestForString(strJson);

		// A null response makes netTrack return 0 without touching the lists.
		if(strResult != null)
		{
			BusXmlParser parser = new BusXmlParser();
			// Returns 0 for a complete type-0 bus element or for a non-zero type, and -1 on a
			// parse failure or when no closing bus tag is seen.
			return parser.parseXml(strResult);
		}
		return 0;
	}
	
	
	private class BusXmlParser {

		private final  String   tagBus      = "bus";
		private final  String   tagStation  = "station";
		private final  String   tagLine     = "line";//暂时用不到
		private final  String   tagPoint    = "point";
		private XmlPullParser parser;
		private FileInputStream inputStream = null;

		int busType=0;
		int busCount=0;
		
		public int parseXml(String xml) {
			
			// Stays 1 only when xml is null; otherwise it starts at -1 and becomes 0 when the
			// closing bus tag is read.
			int stopCount=1;
			if(xml!=null){
				try {
					parser = Xml.newPullParser();
					parser.setInput(new StringReader(xml));
					int event = parser.getEventType();
					stopCount=-1;
					// 还没有到文档最后,
					while (event != XmlPullParser.END_DOCUMENT) {
						switch (event) {
						case XmlPullParser.START_DOCUMENT:
							// 所有List清空
							mLstPassStopName.clear();
							mLstPassStopPos.clear();
							mLstShape.clear();
							break;
						case XmlPullParser.START_TAG:
							String tag = parser.getName().toLowerCase();
							if(tag.equalsIgnoreCase(tagBus)){
								//看看是什么类型的bus
								busType=Integer.parseInt(parser.getAttributeValue(null, "type"));
								// A non-zero type ends parsing with 0 and leaves whatever the
								// lists hold so far.
								if(busType!=0)
									return 0;
								busCount=Integer.parseInt(parser.getAttributeValue(null, "count"));
							}else if(tag.equalsIgnoreCase(tagStation)){
								String name = parser.getAttributeValue(null, "name");
								float lo = Float.parseFloat(parser.getAttributeValue(null,
										"lo"));
								float la = Float.parseFloat(parser.getAttributeValue(null,
										"la"));
								// The sid value is not kept, but a missing or non-numeric sid
								// throws and ends the parse with -1.
								Integer.parseInt(parser.getAttributeValue(null,
								"sid"));
								// GeoPoint takes latitude first: la=39.5 and lo=116.25 give
								// (3950000, 11625000).
								GeoPoint gp = new GeoPoint((int) (la * 100000), (int) (lo * 100000));
								mLstPassStopName.add(name);
								mLstPassStopPos.add(gp);
								
							}else if(tag.equalsIgnoreCase(tagPoint)){
								float lo = Float.parseFloat(parser.getAttributeValue(null,
										"lo"));
								float la = Float.parseFloat(parser.getAttributeValue(null,
										"la"));
								GeoPoint gp = new GeoPoint((int) (la * 100000), (int) (lo * 100000));
								mLstShape.add(gp);
								
							}else if(tag.equalsIgnoreCase(tagLine)){
								
								
							}
							break;
						case XmlPullParser.END_TAG:
							String strNeedHandle = parser.getName()
									.toLowerCase();
							if (strNeedHandle.equalsIgnoreCase(tagLine)) {
								
							} else if (strNeedHandle.equalsIgnoreCase(tagStation)) {
								
							} else if (strNeedHandle.equalsIgnoreCase(tagPoint)) {
								
							}  else if(strNeedHandle.equalsIgnoreCase(tagBus)){
								stopCount=0;
							}
							break; // case XmlPullParser.END_TAG:
						} // switch
						event = parser.next();
					} // while (event != XmlPullParser.END_DOCUMENT)
				} catch (Exception e) {
					// The lists keep whatever was added before the failure.
					Log.e("AndroidNews::PullFeedParser", e.getMessage(), e);
					stopCount=-1;
				}
				 
			}
			
			
			return stopCount;
		}

	}
}
