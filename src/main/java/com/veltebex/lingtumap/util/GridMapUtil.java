/*
 * Turns a map level's per-tile coordinate span into per-pixel and per-move amounts.
 */
package com.veltebex.lingtumap.util;

import com.veltebex.lingtumap.map.GridMapNamingDirectory;
import com.veltebex.mapapi.MapView;

public final class GridMapUtil {
	/*
	 * 得到每像素代表的经纬度，一般这里是默认的每次移动多少个像素。
	 * nLevel 地图的层级。
	 */
	public static double getEachPelsNTU(int nLevel) {
		// Dividing by 1.0 first makes the whole expression double division.
		return GridMapNamingDirectory.getLatLonEachPng(nLevel)
				/ 1.0
				/ MapView.GRID_DIA_LENGTH_PELS;
	}

	public static double getEachPelsNTUM(int nLevel) {
		return GridMapNamingDirectory.getLatLonEachPngM(nLevel)
				/ 1.0
				/ MapView.GRID_DIA_LENGTH_PELS;
	}

	/*
	 * 得到每次移动多少个经纬度
	 */
	public static int getEachMoveMapLngLat(int nLevel, int nValue) {
		// Truncates toward zero: a per-pixel value of 2.5 times 3 gives 7.
		return (int) (nValue * getEachPelsNTU(nLevel));
	}
}
