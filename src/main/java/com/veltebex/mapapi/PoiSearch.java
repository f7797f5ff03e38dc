/*
 * Holds a Query and an optional SearchBound and runs a search by building a PoiPagedResult, whose
 * constructor makes the first request. A SearchBound gives a center and radius for the request's
 * area and radius parameters. Query carries the search words, category and city that make up the
 * rest of the request.
 */
package com.veltebex.mapapi;

import android.content.Context;

import java.io.IOException;

/**
 * <p>
 * poi搜索类
 * </p>
 * 
 */

public class PoiSearch{

	/**
	 * While null, requests carry no area or radius parameters.
	 */
	private SearchBound bound = null;
	private Query query = null;
	private MapActivity mapActivity;

	/**
	 * poi搜索构造函数
	 * 
	 * @param context
	 * @param key
	 *            key值
	 * @param query
	 */
	public PoiSearch(Context context, String key, Query query) {
	}
	/**
	 * poi搜索构造函数
	 * 
	 * @param context
	 * @param query
	 */
	public PoiSearch(MapActivity context, Query query) {
		this.query = query;
		mapActivity = context;
	}
	
	/* 返回 nbnd */
	public SearchBound getBnd() {
		return bound;
	}

	public Query getQuery() {
		return query;
	}
	/**
	 * 查询poi信息，按每页10条搜索
	 * 
	 * @throws IOException
	 */
	public PoiPagedResult searchPOI() throws IOException {
		// Blocks until the server answers, because the PoiPagedResult constructor does the
		// request.
		PoiPagedResult poiResult = new PoiPagedResult(query, bound);
		
		// Set after construction, so getPage can show a Toast on failed requests.
		poiResult.mAct = mapActivity;
		return poiResult;
	}
	
	/* 设置 nbnd */
	public void setBnd(SearchBound nbnd) {
		this.bound = nbnd;
	}

	/**
	 * 设置查询参数
	 * 
	 * @param query
	 */
	public void setQuery(Query query) {
		this.query = query;
	}

	/**
	 * poi搜索边界类，以中心点+半径确定搜索范围
	 * 
	 * 
	 */
	public static class SearchBound {

		/**
		 * The two-point and MapView constructors keep this 500 and leave center null.
		 */
		int radius = 500;
		GeoPoint center;
	    
		/**中心点 + 半径**/
		public SearchBound(GeoPoint center,int radiusInM)
		{
			this.center = center;
			this.radius = radiusInM;
		}
		/**左下、右上**/
		public SearchBound(GeoPoint lowerLeft, GeoPoint upperRight)
		{
			
		}
		/**此地图当前的显示范围**/
		public SearchBound(MapView map)
		{
			
		}
		public GeoPoint getCenter()
		{
			return center;
		}
		
		// 以左下点、右上为范围时候使用
		public int getLatSpanInMeter()
		{
			return 0;
		}
		
		// 以左下点、右上为范围时候使用
		public int getLonSpanInMeter()
		{
			return 0;
		}
		
		// 以左下点、右上为范围时候使用
		public GeoPoint getLowerLeft()
		{
			return null;
		}

		public int getRadiusInMeters()
		{
			return radius;
		}
		
		// 以左下点、右上为范围时候使用
		public GeoPoint getUpperRight()
		{
			return null;
		}
	}
	
	public static class Query{
		private String queryString = null;
		private String city = null;
		private String category = null;
		public Query(String queryString)
		{
			this.queryString = queryString;
			// The one-argument form searches with this city name and a null category.
			this.city = "全国";
		}
		public Query(String queryString, String category, String city)
		{
			this.queryString = queryString;
			this.city = city;
			this.category = category;
		}
		public String getCategary()
		{
			return category;
		}
		
		public String getCity()
		{
			return city;
		}
		
		public String getQueryString()
		{
			return queryString;
		}
	}
}
