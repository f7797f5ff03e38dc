/*
 * Geographic point that stores latitude and longitude as integers in E5 units, which are degrees
 * times 100000. The two fields are private and have no setters. Equality and hashing use both
 * fields, and getRawGeoPoint passes a point's coordinates through a native routine.
 */
package com.veltebex.mapapi;

/**
 * 地理位置点类，用于定义GPS经纬度坐标点。
 */
public class GeoPoint {
	
	private int latitudeE5;

	private int longitudeE5;

	/**
	 * 构造函数，实例化一个GeoPoint类的对象
	 */
	public GeoPoint(int latitudeE5, int longitudeE5) {
		this.latitudeE5 = latitudeE5;
		this.longitudeE5 = longitudeE5;
	}

	/**
	 * 拷贝函数，克隆目标点
	 * @return 一个新地理位置点
	 */
	GeoPoint Copy()
	{
		return new GeoPoint(latitudeE5,longitudeE5);
	}
	
	/**
	 * 重载equals函数，判断两个位置点是否一致
	 * @param obj 用于比较的地理点对象
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GeoPoint point = (GeoPoint) obj;
		if (latitudeE5 != point.latitudeE5)
			return false;
		if (longitudeE5 != point.longitudeE5)
			return false;
		return true;
	}

	/**
	 * 获取地理点的纬度坐标
	 * @return 地理点的纬度坐标
	 */
	public int getLatitudeE5() {
		return latitudeE5;
	}

	/**
	 * 获取地理点的经度坐标
	 * @return 地理点的经度坐标
	 */
	public int getLongitudeE5() {
		return longitudeE5;
	}

	/**
	 * 获取消偏处理后的地理坐标
	 * @param rawPt 需要消偏处理的地理坐标
	 * @return 消偏后的地理点坐标
	 */
	public GeoPoint getRawGeoPoint(GeoPoint rawPt){
		// Works on rawPt, not on this point. The native routine takes longitude first and writes
		// its result back into the array, so the indices are swapped when the returned point is
		// built; its int return value is ignored.
		int lonLat[] = new int[]{rawPt.getLongitudeE5(),rawPt.getLatitudeE5()};

		ltMapGpsEncryption(lonLat);

		return new GeoPoint(lonLat[1], lonLat[0]);
	}

	/**
	 * 重载hashCode函数，定义生成地理对象的散列码
	 * 
	 * @return 散列码
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same fields as equals, so equal points always hash alike.
		result = prime * result + latitudeE5;
		result = prime * result + longitudeE5;
		return result;
	}

	/**
	 * Jni方法，实现消偏处理，结果写回传入的数组
	 */
	public native int ltMapGpsEncryption(int anLonLat[]);

	/**
	 * 重载toString函数，用于返回当前地理位置对象的字符串描述
	 * 
	 * @return 地理位置信息
	 */
	@Override
	public String toString() {
		return "latitudeE5:" + '\'' + latitudeE5 + '\'' + ','
				+ "longitudeE5:" + '\'' + longitudeE5 + '\'';
	}
}
