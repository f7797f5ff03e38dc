// Stand-in for the AMap SDK's MapView (outside code that can't be had): no tiles; it keeps a centre and zoom
// level and draws its overlays through a Web-Mercator projection (256 * 2^zoom px per world) around the centre.
package com.amap.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

import com.amap.mapapi.core.GeoPoint;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends View {
    static final int MIN_ZOOM = 3;
    static final int MAX_ZOOM = 20;

    GeoPoint center_ = new GeoPoint(39908700, 116397500);
    int zoom_ = 12;
    private final MapController controller_ = new MapController(this);
    /** Callers clear and fill it off the UI thread while onDraw walks it. */
    private final List<Overlay> overlays_ = new CopyOnWriteArrayList<>();
    private boolean moveEnable_ = true;
    private boolean streetView_ = true;
    private boolean satellite_;
    private boolean traffic_;
    private boolean builtInZoomControls_;
    private boolean displayZoomControls_;
    private boolean doubleClickZooming_ = true;

    public MapView(Context context) {
        super(context);
    }

    public MapController getController() {
        return controller_;
    }

    public List<Overlay> getOverlays() {
        return overlays_;
    }

    public int getZoomLevel() {
        return zoom_;
    }

    public void setMapMoveEnable(boolean enable) {
        moveEnable_ = enable;
    }

    public void setStreetView(boolean on) {
        streetView_ = on;
    }

    public void setSatellite(boolean on) {
        satellite_ = on;
    }

    public void setTraffic(boolean on) {
        traffic_ = on;
    }

    public void setBuiltInZoomControls(boolean on) {
        builtInZoomControls_ = on;
    }

    public void displayZoomControls(boolean show) {
        displayZoomControls_ = show;
    }

    public void setDoubleClickZooming(boolean on) {
        doubleClickZooming_ = on;
    }

    /** Screen position of a point, the centre being the middle of the view. */
    Point toPixels(GeoPoint p) {
        double world = 256.0 * (1 << zoom_);
        return new Point((int) Math.round((mercX(p) - mercX(center_)) * world) + getWidth() / 2,
                (int) Math.round((mercY(p) - mercY(center_)) * world) + getHeight() / 2);
    }

    /** Mercator x, 0..1 west to east. */
    private static double mercX(GeoPoint p) {
        return p.getLongitudeE6() / 1e6 / 360.0 + 0.5;
    }

    /** Mercator y, 0..1 north to south. */
    private static double mercY(GeoPoint p) {
        double lat = Math.toRadians(p.getLatitudeE6() / 1e6);
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Overlay overlay : overlays_) {
            overlay.draw(canvas, this, false);
        }
    }
}
