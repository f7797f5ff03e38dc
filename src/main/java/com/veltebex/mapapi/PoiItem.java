/*
 * An OverlayItem built from a search result; poiId is accepted but not stored, and the three
 * setters discard their arguments, so only point, title and snippet remain.
 */
package com.veltebex.mapapi;

/**
 * POI 搜索结果的一项：位置、名称和地址。编号、电话、距离和类别说明程序不用，不保存。
 */
public class PoiItem extends OverlayItem {

	public PoiItem(String poiId, GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}

	public void setTel(String tel) {
	}

	public void setDistance(int distance) {
	}

	public void setTypeDes(String typeDes) {
	}
}
