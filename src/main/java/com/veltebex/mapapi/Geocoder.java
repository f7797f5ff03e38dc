/*
 * Reverse-geocodes a point by sending its E5 coordinates to the map server's rgc endpoint as
 * pos=lon,lat&type=1. getFromLocation parses the XML reply with AddressParser and returns a
 * shortened address. getFromRawGpsLocation first passes the point through the native
 * ltMapGpsEncryption and returns the server's reply unparsed.
 */
package com.veltebex.mapapi;

import android.util.Log;
import android.util.Xml;

import com.veltebex.lingtumap.constants.Constant;
import com.veltebex.lingtumap.net.NetRequestFunc;

import java.io.FileInputStream;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

public class Geocoder {

	private String serviceUrl = Constant.MAP_SERVER_URI + "/rgc?";

	/**
	 * 地理编码.
	 * @param gp 需要转换为地址信息的坐标
	 * @return 该坐标点的地址信息字符串
	 */
	public String getFromLocation(GeoPoint gp) {
		//取得坐标点的经纬度
		int lat = gp.getLatitudeE5();
		int lon = gp.getLongitudeE5();
		StringBuffer buf = new StringBuffer();
		// Example: latitude 3950000 and longitude 11625000 give pos=11625000,3950000&type=1.
		buf.append("pos="+lon+","+lat+"&type=1");
		String appendUrl;
		
		//获取地址。
	 		appendUrl = serviceUrl + buf;
	 		
	 		String strResult = NetRequestFunc.NetSyncRequestForString(appendUrl);

			AddressParser addressParser = new AddressParser(strResult);
            addressParser.parse();

            // Stays null unless a msg element was reached.
            return addressParser.address;
	}
	
	/**
	 * 获取由原始坐标转换成的地址，非消偏后的坐标
	 * 
	 * @param gp 需要转换为地址信息的坐标
	 * @return 转换得到的地址信息
	 */
	public String getFromRawGpsLocation(GeoPoint gp){
		
		int lonLat[] = new int[]{gp.getLongitudeE5(),gp.getLatitudeE5()};

		// The array holds longitude first, and the native call writes back into it, so lonLat[1]
		// is the latitude when the point is rebuilt.
		ltMapGpsEncryption(lonLat);

		GeoPoint rawGp = new GeoPoint(lonLat[1], lonLat[0]);

		//取的当前位置
		int lat = rawGp.getLatitudeE5();
		int lon = rawGp.getLongitudeE5();
		StringBuffer buf = new StringBuffer();
		buf.append("pos="+lon+","+lat+"&type=1");
		String appendUrl;
		
		//获取地址。
	 		appendUrl = serviceUrl + buf;
	 		
	 		// Returns the server reply as it is, without AddressParser.
	 		return NetRequestFunc.NetSyncRequestForString(appendUrl);
	}
	
	/**
	 * 地址信息解析器
	 */
	private class AddressParser 
	{		
		private final String tagCode = "code"; 
		private final String tagMsg = "msg";  
		
		private FileInputStream inputStream = null;
		
		private XmlPullParser parser;
		
		/**
		 * address and firstPart are set from the msg text; lastPart is set only when that text has
		 * a comma.
		 */
		public  String address = null;
		public  String firstPart = null;
		public  String lastPart = null;
		
		public AddressParser(String ResultStr)
		{
			if(ResultStr!=null){
			
			try {
				parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
				
				parser.setInput(new StringReader ( ResultStr ));
			} catch (Exception e) {
				// Setup failures surface as unchecked exceptions from the constructor.
				throw new RuntimeException(e);
			}
			}
			
		}
		
		public int parse() {
			// Becomes 0 once a msg element is handled; stays -1 if none appears or parsing fails.
			int stopCount=-1;
			
			try {
				int event = parser.getEventType(); //产生第一个事件
				
				while (event != XmlPullParser.END_DOCUMENT) { //只要一直解析 文档没有结束 就一直进行循环
					
					switch (event) {
					case XmlPullParser.START_DOCUMENT:
						break; 
						
					case XmlPullParser.START_TAG:
						String tag = parser.getName().toLowerCase(); //拿到当前节点的标签名称
						
						if (tag.equalsIgnoreCase(tagCode)) { 
							
						} 
						else if (tag.equalsIgnoreCase(tagMsg)) {
							// nextText moves the parser to the msg end tag.
							String fnStr = parser.nextText();
							int size = fnStr.length();
							
							int i = fnStr.indexOf("，");
							int j = fnStr.indexOf(",");
							// Commas of both widths count; with neither, firstPart is the whole
							// text and address is empty.
							if(j==-1 && i==-1){  //没有任何逗号
								firstPart=fnStr;
								address="";
								stopCount=0;
							}else{
								
								//第一部分：取第一个出现的逗号之前的内容
								if(j!=-1 && (i==-1 || j<=i)){

								// Whichever of the two comma kinds comes first ends firstPart.
								firstPart = fnStr.substring(0,j);}
							else
								firstPart = fnStr.substring(0,i);
								
								
							//第二部分
							 i = fnStr.lastIndexOf("，");
							 j = fnStr.lastIndexOf(",");
								if(j>=i)				
								lastPart= fnStr.substring(j+1);
							else
								lastPart= fnStr.substring(i+1);
								
								// Example: the text A，B,C gives firstPart A, lastPart C and
								// address A,C, so middle segments are dropped.
								address = firstPart+","+lastPart;
								stopCount=0;
							
							}
							
							
						}
						break;
							
					case XmlPullParser.END_TAG:
						break; //case XmlPullParser.END_TAG:
					}
					
					event = parser.next(); //next()方法必须放在循环的最后面
					
				} //while (event != XmlPullParser.END_DOCUMENT) 
				
			} catch (Exception e) {
				Log.e("AndroidNews::PullFeedParser", e.getMessage(), e);
				stopCount=-1;
			}
			
			return stopCount;
		}
	}

	public native int ltMapGpsEncryption(int anLonLat[]);	

}
