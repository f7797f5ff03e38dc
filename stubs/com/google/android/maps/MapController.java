// Stand-in for the Google Maps add-on's MapController (outside code that can't be had): moves and zooms its MapView
// (animateTo moves at once).
package com.google.android.maps;

public class MapController {
    private final MapView mapView_;

    MapController(MapView mapView) {
        mapView_ = mapView;
    }

    public void setCenter(GeoPoint point) {
        mapView_.center_ = point;
        mapView_.postInvalidate();
    }

    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    /** Returns the zoom level actually set (kept within 1..21). */
    public int setZoom(int level) {
        mapView_.zoom_ = Math.max(1, Math.min(21, level));
        mapView_.postInvalidate();
        return mapView_.zoom_;
    }
}
