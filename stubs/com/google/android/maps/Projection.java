// Stand-in for the Google Maps add-on's Projection (outside code that can't be had): geo point to screen pixels.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
    Point toPixels(GeoPoint in, Point out);
}
