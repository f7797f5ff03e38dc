/*
 * On press the route previous button shows its selected background; returning false lets the view
 * go on handling the touch, so its click listener still fires.
 */
package com.veltebex.mapapi;

import android.view.MotionEvent;
import android.view.View;

/***
 * 后退事件监听器
 */
class RoutePrevTouchListener implements View.OnTouchListener {
	final RouteOverlay routeOverlay;
	
	RoutePrevTouchListener(RouteOverlay routeOverlay) {
		this.routeOverlay = routeOverlay;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			routeOverlay.mPreviewButton.setBackgroundDrawable(routeOverlay.mPreviewSelected);
		}
		return false;
	}

}
