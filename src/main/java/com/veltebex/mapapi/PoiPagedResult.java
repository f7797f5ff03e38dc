/*
 * Runs a point-of-interest search against the map server's LocalSearch address and parses the XML
 * reply into PoiItem lists. The constructor sends a one-item request only to learn the total hit
 * count; getPage sends a ten-item request and returns that page's items. Both build the same
 * parameter string from Query and the optional SearchBound, encode it as GBK with '+' turned into
 * "%20", and fetch it synchronously through NetRequestFunc. The inner ResultParser appends items
 * straight into the outer poiResults list, so that list must exist before parse runs.
 */
package com.veltebex.mapapi;

import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.veltebex.lingtumap.constants.Constant;
import com.veltebex.lingtumap.net.NetRequestFunc;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class PoiPagedResult {
	/**
	 * Already carries a query string, so the parameters below are appended starting with '&'.
	 */
	private static String searchUrl = Constant.MAP_SERVER_URI + "/LocalSearch?LocalSearch3";

	private PoiSearch.Query query;
	/**
	 * Shared with ResultParser, which appends to it; getPage swaps in a fresh list before each
	 * parse, so every page starts empty.
	 */
	private ArrayList poiResults = null;
	/**
	 * Hit count from the server's res element; 0 when the request fails or no res tag arrives.
	 */
	private int totalCount = 0;
	private PoiSearch.SearchBound searchBound;
	
	public MapActivity mAct;
	
	/**
	 * Walks the reply with a pull parser, gathering one entry's fields from child tags and turning
	 * them into a PoiItem when the entry's closing tag arrives.
	 */
	private class ResultParser {
		private String lsid = null;
		private GeoPoint point = null;
		private String name = null;
		private String address = null;
		private String category = null;
		private String tel = null;
		private String typeDescription = null;
		private String pendingValue = null;
		private int distance = 0;
		public int total = 0;
		
		private final String tagResult = "result";
		private final String tagCenter = "center";
		private final String tagRs = "rs";
		private final String tagLsid = "lsid";
		private final String tagNa = "na";
		private final String tagGeo = "geo";
		private final String tagAdd = "add";
		private final String tagTel = "tel";
		private final String tagDis = "dis";
		private final String tagAdmin = "admin";
		private final String tagClass = "class";
		private final String tagWo = "wo";
		private final String tagRes = "res";
		private final String tagCode = "code";
		private final String tagError = "error";
		private final String tagMsg = "msg";
		private final String tagR = "r";
		
		private ArrayList pendingItems = new ArrayList();
		
		private int resultError;
		
		private ArrayList wordList = new ArrayList();
		private int resultCode;
		private String errorMsg;

		private int inCenter=0;
		
		private XmlPullParser parser;
		
		/**
		 * Clears only per-entry fields so one entry's tel or distance cannot leak into the next;
		 * total, wordList and the result codes are kept.
		 */
		private void resetFields()
		{
			lsid = null;
			point = null;
			name = null;
			address = null;
			category = null;
			tel = null;
			typeDescription = null;
			pendingValue = null;
			distance = 0;	
		}

		/**
		 * Returns 1 for null input, 0 when a result or r closing tag ends the loop, and -1 on an
		 * exception or when the document ends without either.
		 */
		public int parse(String xml) {
			int ret = 1;
			if (xml != null) {
				try {
					boolean done = false;
					parser = Xml.newPullParser();
					parser.setInput(new StringReader(xml));
					int eventType = parser.getEventType();
					ret = -1;
					while (eventType != XmlPullParser.END_DOCUMENT && !done) {
						String tag = null;
						switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							// Names are lowercased and also compared ignoring case, so tag
							// matching is case-insensitive.
							tag = parser.getName().toLowerCase();
							
							if (tag.equalsIgnoreCase(tagResult)) {
								// A missing or non-numeric attribute makes parseInt throw, which
								// ends parsing through the catch below.
								resultError= Integer.parseInt(parser.getAttributeValue(null, tagError));
							} else if (tag.equalsIgnoreCase(tagCode)) {
								resultCode= Integer.parseInt(parser.nextText());
							} else if (tag.equalsIgnoreCase(tagError)) {
								errorMsg= parser.nextText();
							} else if (tag.equalsIgnoreCase(tagCenter)) {
								inCenter = 1;
							} else if (tag.equalsIgnoreCase(tagRes)) {
								this.total = Integer.parseInt(parser.getAttributeValue(null, "total"));
								inCenter = 0;
							} else if (tag.equalsIgnoreCase(tagR)) {
								inCenter = 0;
							} else if (tag.equalsIgnoreCase(tagRs)) {
								// ignored
							} else if (tag.equalsIgnoreCase(tagLsid)) {
								lsid = parser.getAttributeValue(null, "v");
							} else if (tag.equalsIgnoreCase(tagNa)) {
								name = parser.getAttributeValue(null, "v");
							} else if (tag.equalsIgnoreCase(tagAdd)) {
								address = parser.getAttributeValue(null, "v");
							} else if (tag.equalsIgnoreCase(tagMsg)) {
								// ignored
							} else if (tag.equalsIgnoreCase(tagTel)) {
								tel = parser.getAttributeValue(null, "v");
							} else if (tag.equalsIgnoreCase(tagGeo)) {
								GeoPoint tmpPoint;
								// The server sends longitude in lo and latitude in la; GeoPoint
								// takes latitude first.
								int lon= Integer.parseInt(parser.getAttributeValue(null, "lo"));
								int lat= Integer.parseInt(parser.getAttributeValue(null, "la"));
								tmpPoint=new GeoPoint(lat, lon);
								point = tmpPoint;
								category = parser.getAttributeValue(null, "cla");
							} else if (tag.equalsIgnoreCase(tagDis)) {
								distance=Integer.parseInt(parser.getAttributeValue(null, "v"));
							} else if (tag.equalsIgnoreCase(tagAdmin)) {
								// ignored
							} else if (tag.equalsIgnoreCase(tagClass)) {
								typeDescription=parser.getAttributeValue(null, "g2");
							} else if (tag.equalsIgnoreCase(tagWo)) {
								String tmpWo = parser.getAttributeValue(null, "v");
								wordList.add(tmpWo);
							}
							break;
						case XmlPullParser.END_TAG:
							tag = parser.getName().toLowerCase();
							if (tag.equalsIgnoreCase(tagResult)) {
								done = true;
								ret = 0;
							}
							else if (tag.equalsIgnoreCase(tagR)) {
								// Closing an r element adds one item and ends the loop at once.
								PoiItem poiItem = new PoiItem(lsid, point, name, address);
								poiItem.setTel(tel);
								poiItem.setDistance(distance);
								
								PoiPagedResult.this.poiResults.add(poiItem);
								this.resetFields();
								
								done = true;
								ret = 0;																		
							} 
							else if (tag.equalsIgnoreCase(tagRs)) {
								// only top-level result entries are collected
								if(parser.getDepth() < 4)
								{
									PoiItem poiItem = new PoiItem(lsid, point, name, address);
									poiItem.setTel(tel);
									poiItem.setDistance(distance);
									poiItem.setTypeDes(typeDescription);
									PoiPagedResult.this.poiResults.add(poiItem);
									this.resetFields();
								}
							}
							else if (tag.equalsIgnoreCase(tagCenter)) {
								inCenter = 0;
							}
							break;
						default:
							break;
						}
						eventType = parser.next();
					}
				} catch (Exception e) {
					Log.e("AndroidNews::PullFeedParser", e.getMessage(), e);
					// Items added before the failure stay in poiResults.
					ret = -1;
				}
			}
			return ret;
		}

		public ArrayList getResults() {
			return poiResults;
		}
	}

	/**
	 * URLEncoder writes spaces as '+', and this turns each '+' into "%20": "a b" becomes "a+b",
	 * then "a%20b"; a literal '+' was already encoded as "%2B" and is left alone.
	 */
	private static String encodeSpaces(String st) {
		String temp = "";
		for (int i = 0; i < st.length(); i++)
			if (st.charAt(i) == '+')
				temp += "%20";
			else
				temp += st.charAt(i);
		return temp;
	}

    /**
     * Makes a blocking network request; throws IOException from the encoding step or the request.
     */
    public PoiPagedResult(PoiSearch.Query query, PoiSearch.SearchBound bound) throws IOException
	{
		this.query = query;
		this.searchBound = bound;

		StringBuffer paramFormat = new StringBuffer();
		paramFormat.append("&city=");
		paramFormat.append(query.getCity());
		if(bound != null)
		{
			paramFormat.append("&area=POINT(");
			paramFormat.append(String.valueOf(bound.getCenter().getLongitudeE5()));
			paramFormat.append(" ");
			paramFormat.append(String.valueOf(bound.getCenter().getLatitudeE5()));
			paramFormat.append(")");
			paramFormat.append("&radius=");
			paramFormat.append(String.valueOf(bound.getRadiusInMeters()));
		}
		paramFormat.append("&words=");
		paramFormat.append(query.getQueryString());
		paramFormat.append("&class=");
		paramFormat.append(query.getCategary());
		paramFormat.append("&showName=1");
		paramFormat.append("&start=1");
		// One item per page is enough here, since only the total from the reply is used.
		paramFormat.append("&pagecap=1");
		
		// The whole parameter string, including '&' and '=', goes through GBK encoding.
		String url = encodeSpaces(URLEncoder.encode(paramFormat.toString(),"GBK"));
		String result = NetRequestFunc.NetSyncRequestForString(searchUrl + url);

		if(result!=null)
		{
			// Created only once, so ResultParser has a list to append to.
			if (this.poiResults == null)
			{
				this.poiResults = new ArrayList();
			}

			ResultParser parser = new ResultParser();
			parser.parse(result);
			
			totalCount = parser.total;
		}
		else
		{
			totalCount = 0;
		}
	}

	
	/** 返回搜索结果的边界，目前始终返回null
	 */
	public PoiSearch.SearchBound getBound()
	{
		return null;
	}
	
	/**
	 * 取得指定页的搜索结果，每页10条；页码超出范围或请求失败时返回null
	 * @param pageIndex 页码
	 */
	public List getPage(int pageIndex) throws IOException {
		ArrayList pagedResults = null;
		// With totalCount 25 the limit is 25/10+1 = 3, so page 4 returns null before any request.
		if(pageIndex > totalCount / 10 + 1)
			return null;
		
		StringBuffer paramFormat = new StringBuffer();
		paramFormat.append("&city=");
		paramFormat.append(query.getCity());
		if(searchBound != null)
		{
			paramFormat.append("&area=POINT(");
			paramFormat.append(String.valueOf(searchBound.getCenter().getLongitudeE5()));
			paramFormat.append(" ");
			paramFormat.append(String.valueOf(searchBound.getCenter().getLatitudeE5()));
			paramFormat.append(")");
			paramFormat.append("&radius=");
			paramFormat.append(String.valueOf(searchBound.getRadiusInMeters()));
		}
		paramFormat.append("&words=");
		paramFormat.append(query.getQueryString());
		paramFormat.append("&class=");
		paramFormat.append(query.getCategary());
		paramFormat.append("&showName=1");
		paramFormat.append("&start=");
		// The page number is sent as the start value unchanged.
		paramFormat.append(String.valueOf(pageIndex));
		paramFormat.append("&pagecap=10");		
		
		String url = encodeSpaces(URLEncoder.encode(paramFormat.toString(),"GBK"));
		String result = NetRequestFunc.NetSyncRequestForString(searchUrl + url);
		

		if(result!=null)
		{
			// A fresh list replaces the previous page's results before parsing.
			this.poiResults = new ArrayList();

			ResultParser parser = new ResultParser();

			parser.parse(result);

			pagedResults = parser.getResults();
            return pagedResults;
		}
		else
		{
			// Only a result built through searchPOI has mAct set, so only then is the user told of
			// a failed request.
			if (this.mAct != null)
			{
		        Toast.makeText(this.mAct, "数据连接中断，请确认您的网络", Toast.LENGTH_LONG).show();
			}
	        return null;
		}
	}
	
	/** 取得搜索结果总页数
	 */
	public int getPageCount()
	{
		// Integer division plus one: 25 hits give 3 pages, 0 hits give 0.
		return (totalCount == 0) ? 0 : totalCount / 10 + 1;
	}
	
	/**
	 * 返回本地缓存的指定页搜索结果，目前始终返回null
	 * @param pageIndex 页码
	 */
	public List getPageLocal(int pageIndex) 
	{
		return null;
	}
	
	public PoiSearch.Query getQuery()
	{
		return this.query;
	}
}
