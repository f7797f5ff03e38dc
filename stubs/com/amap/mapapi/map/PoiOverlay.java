// Stand-in for the AMap SDK's PoiOverlay (outside code that can't be had): draws one marker per PoiItem.
package com.amap.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.amap.mapapi.core.PoiItem;

import java.util.List;

public class PoiOverlay extends Overlay {
    private final Drawable marker_;
    private final List<PoiItem> items_;

    public PoiOverlay(Drawable marker, List<PoiItem> items) {
        marker_ = marker;
        items_ = items;
    }

    public void addToMap(MapView mapView) {
        mapView.getOverlays().add(this);
    }

    /** The marker's bottom centre sits on each point. */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow || marker_ == null) {
            return;
        }
        int w = marker_.getIntrinsicWidth();
        int h = marker_.getIntrinsicHeight();
        for (PoiItem item : items_) {
            Point p = mapView.toPixels(item.getPoint());
            marker_.setBounds(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
            marker_.draw(canvas);
        }
    }
}
