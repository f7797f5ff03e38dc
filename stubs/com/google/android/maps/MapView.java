// Stand-in for the Google Maps add-on's MapView (outside code that can't be had): no tiles and no network; it keeps a
// centre and zoom level and draws its overlays through a Web-Mercator projection (256 * 2^zoom px per world).
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends ViewGroup {
    GeoPoint center_ = new GeoPoint(0, 0);
    int zoom_ = 1;
    private final MapController controller_ = new MapController(this);
    private final List<Overlay> overlays_ = new CopyOnWriteArrayList<>();
    private boolean streetView_;
    private boolean satellite_;
    private boolean traffic_;
    private boolean builtInZoomControls_;
    private boolean displayZoomControls_;

    public MapView(Context context, String apiKey) {
        super(context);
        setWillNotDraw(false);
    }

    public MapController getController() {
        return controller_;
    }

    public List<Overlay> getOverlays() {
        return overlays_;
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

    public void displayZoomControls(boolean takeFocus) {
        displayZoomControls_ = takeFocus;
    }

    /** The centre is the middle of the view. */
    public Projection getProjection() {
        return new Projection() {
            public Point toPixels(GeoPoint p, Point out) {
                double world = 256.0 * (1 << zoom_);
                if (out == null) {
                    out = new Point();
                }
                out.set((int) Math.round((mercX(p) - mercX(center_)) * world) + getWidth() / 2,
                        (int) Math.round((mercY(p) - mercY(center_)) * world) + getHeight() / 2);
                return out;
            }
        };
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
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long when = System.currentTimeMillis();
        for (Overlay overlay : overlays_) {
            overlay.draw(canvas, this, false, when);
        }
    }
}
