// Stand-in for the Google Maps add-on's GeoPoint (outside code that can't be had): a point in degrees x 1e6.
package com.google.android.maps;

public class GeoPoint {
    private final int latE6_;
    private final int lonE6_;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        latE6_ = latitudeE6;
        lonE6_ = longitudeE6;
    }

    public int getLatitudeE6() {
        return latE6_;
    }

    public int getLongitudeE6() {
        return lonE6_;
    }
}
