/*
 * Callback for events on a route overlay, with its map, event type and index.
 */
package com.veltebex.mapapi;

public interface RouteMessageListener {
    public boolean onRouteEvent(MapView mapview, RouteOverlay routeoverlay, int iEventType, int indexOfOverlay);
}
