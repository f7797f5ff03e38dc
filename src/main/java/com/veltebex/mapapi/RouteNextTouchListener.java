package com.veltebex.mapapi;

import android.view.MotionEvent;
import android.view.View;

/***
 * 继续事件监听器
 */
class RouteNextTouchListener implements View.OnTouchListener {
	final RouteOverlay routeOverlay;
	
	RouteNextTouchListener(RouteOverlay routeOverlay) {
		this.routeOverlay = routeOverlay;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// This shows the pressed look. Returning false lets the click still reach
			// RouteNextClickListener.
			routeOverlay.mNextButton.setBackgroundDrawable(routeOverlay.mNextSelected);
		}
		return false;
	}

}
