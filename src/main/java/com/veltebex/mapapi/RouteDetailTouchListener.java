/*
 * On press the route detail button shows its selected background; returning false lets the view go
 * on handling the touch, so its click listener still fires.
 */
package com.veltebex.mapapi;

import android.view.MotionEvent;
import android.view.View;

/***
 * 详细方案事件监听器
 */
class RouteDetailTouchListener implements View.OnTouchListener {
	final RouteOverlay routeOverlay;
	
	RouteDetailTouchListener(RouteOverlay routeOverlay) {
		this.routeOverlay = routeOverlay;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			routeOverlay.mRouteListButton.setBackgroundDrawable(routeOverlay.mRouteListSelected);
		}
		return false;
	}

}
