package com.veltebex.mapapi;

/**
 * POI 搜索结果的一项：编号、名称、地址，以及电话、距离（米）和类别说明。
 */
public class PoiItem extends OverlayItem {
	private String poiId;
	private String tel;
	private int distance;
	private String typeDes;

	public PoiItem(String poiId, GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
		this.poiId = poiId;
	}

	public String getPoiId() {
		return poiId;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public String getTypeDes() {
		return typeDes;
	}

	public void setTypeDes(String typeDes) {
		this.typeDes = typeDes;
	}
}
