/*
 * Comparator that orders OverlayItems by the E5 latitude or longitude of their points, ascending
 * or descending.
 */
package com.veltebex.lingtumap.util;

import com.veltebex.mapapi.OverlayItem;

import java.util.Comparator;

public class Sort implements Comparator {
	public static final int LATITUDE = 1;// 纬度

	public static final int LONGITUDE = -1;// 经度

	public static final int UP = 1;// 升序

	public static final int DOWM = -1;// 降序

	private int compareDescending(int a, int b) {
		// Example: a=5 and b=3 give -1, so the larger value sorts first.
		return a > b ? -1 : (a == b ? 0 : 1);
	}

	private int compareAscending(int a, int b) {
		return a < b ? -1 : (a == b ? 0 : 1);
	}

	private int sortOrder;

	private int sortAxis;

	public Sort() {

	}

	/**
	 * sortOrder 1 sorts ascending and -1 sorts descending; sortAxis 1 picks latitude and any other
	 * value picks longitude. The no-argument constructor leaves both at 0, so every pair compares
	 * equal.
	 */
	public Sort(int sortOrder, int sortAxis) {
		this.sortOrder = sortOrder;
		this.sortAxis = sortAxis;
	}

	public int compare(OverlayItem o1, OverlayItem o2) {
		int value = 0;
		int c1 = 0;
		int c2 = 0;
		if (UP == sortOrder) {
			c1 = (LATITUDE == sortAxis ? o1.getPoint().getLatitudeE5() : o1
					.getPoint().getLongitudeE5());
			c2 = (LATITUDE == sortAxis ? o2.getPoint().getLatitudeE5() : o2
					.getPoint().getLongitudeE5());
			value = compareAscending(c1, c2);
		} else if (LONGITUDE == sortOrder) {
			c1 = (LATITUDE == sortAxis ? o1.getPoint().getLatitudeE5() : o1
					.getPoint().getLongitudeE5());
			c2 = (LATITUDE == sortAxis ? o2.getPoint().getLatitudeE5() : o2
					.getPoint().getLongitudeE5());
			value = compareDescending(c1, c2);
		}
		return value;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	public int compare(Object object, Object object2) {

		// Throws ClassCastException if either argument is not an OverlayItem.
		return this.compare((OverlayItem) object, (OverlayItem) object2);
	}

}
