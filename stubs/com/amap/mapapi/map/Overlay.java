// Stand-in for the AMap SDK's Overlay (outside code that can't be had): a layer MapView draws over the map.
package com.amap.mapapi.map;

import android.graphics.Canvas;

public abstract class Overlay {
    public abstract void draw(Canvas canvas, MapView mapView, boolean shadow);
}
