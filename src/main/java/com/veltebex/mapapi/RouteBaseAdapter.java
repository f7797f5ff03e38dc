/*
 * Abstract supplier of a RouteOverlay's markers: for each index in [0, getCount()-1] it gives a
 * geo point, an optional marker and its size, and a popup view.
 */
package com.veltebex.mapapi;

import android.graphics.drawable.Drawable;
import android.view.View;

public abstract class RouteBaseAdapter {
    /**
     * 获取选点数目
     * @return 选点数目
     */
    public abstract int getCount();
    public abstract GeoPoint getItemGeopoint(int i);
    public abstract Drawable getMarker(int i);
    /**
     * 获取选点信息。
     * @param i 表示点的序号取值范围[0, getCount()-1]
     * @return Object 返回对象类型。
     */
    public abstract Object getItem(int i);
    public abstract int getMarkerWidth(int i);
    public abstract int getMarkerHeight(int i);
    public abstract View getPopupView(int i );
}
