package com.veltebex.mapapi;

/**
 * Callback for POI overlay buttons; the event types are PoiOverlay.OnDetail, OnPrev and OnNext.
 */
public interface PoiMessageListener {
	public boolean onPoiEvent(MapView mapview, PoiOverlay poioverlay, int focusedIndex, int iEventType);
}
