// Stand-in for the AMap SDK's PoiItem (outside code that can't be had): a titled point on the map.
package com.amap.mapapi.core;

public class PoiItem {
    private final String poiId_;
    private final GeoPoint point_;
    private final String title_;
    private final String snippet_;

    public PoiItem(String poiId, GeoPoint point, String title, String snippet) {
        poiId_ = poiId;
        point_ = point;
        title_ = title;
        snippet_ = snippet;
    }

    public GeoPoint getPoint() {
        return point_;
    }

    public String getTitle() {
        return title_;
    }

    public String getSnippet() {
        return snippet_;
    }
}
