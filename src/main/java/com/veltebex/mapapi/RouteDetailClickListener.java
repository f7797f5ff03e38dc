/*
 * Click handler for the route detail button: restores the list button's normal background and, if
 * a message listener is set, reports event code 1 with the currently focused route index.
 */
package com.veltebex.mapapi;

import android.view.View;

/***
 * 详细方案事件监听器
 */
class RouteDetailClickListener implements View.OnClickListener {
	final RouteOverlay routeOverlay;
	
	RouteDetailClickListener(RouteOverlay routeOverlay) {
		this.routeOverlay = routeOverlay;
	}

	@Override
	public void onClick(View v) {
		routeOverlay.mRouteListButton.setBackgroundDrawable(routeOverlay.mRouteListNormal);
		if (routeOverlay.mMessageListener != null) routeOverlay.mMessageListener.onRouteEvent(routeOverlay.mMapView, routeOverlay.mSelf, 1, routeOverlay.mLastFocusedIndex);
	}

}
