// Stand-in for the AMap SDK's MapController (outside code that can't be had): moves and zooms its MapView.
package com.amap.mapapi.map;

import com.amap.mapapi.core.GeoPoint;

public class MapController {
    private final MapView mapView_;

    MapController(MapView mapView) {
        mapView_ = mapView;
    }

    public void setCenter(GeoPoint point) {
        mapView_.center_ = point;
        mapView_.postInvalidate();
    }

    /** Returns the zoom level actually set (kept within 3..20). */
    public int setZoom(int level) {
        mapView_.zoom_ = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, level));
        mapView_.postInvalidate();
        return mapView_.zoom_;
    }
}
