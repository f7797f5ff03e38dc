// Stand-in for the Google Maps add-on's Overlay (outside code that can't be had): a layer MapView draws over the map.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** MapView calls this form; true asks for another frame. */
    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
        draw(canvas, mapView, shadow);
        return false;
    }
}
