/*
 * Steps the route overlay's focused index back by one while it is above 0, re-enabling next and
 * disabling previous on reaching the first item, then reports event code 2 with the index.
 */
package com.veltebex.mapapi;

import android.view.View;

/***
 * 后退事件监听器
 */
class RoutePrevClickListener implements View.OnClickListener {
	final RouteOverlay routeOverlay;
	
	RoutePrevClickListener(RouteOverlay routeOverlay) {
		this.routeOverlay = routeOverlay;
	}

	@Override
	public void onClick(View v) {
		routeOverlay.mPreviewButton.setBackgroundDrawable(routeOverlay.mPreviewNormal);
		if (routeOverlay.mAdapter != null && routeOverlay.mLastFocusedIndex > 0) {
			routeOverlay.mLastFocusedIndex--;
			routeOverlay.mNextButton.setBackgroundDrawable(routeOverlay.mNextNormal);
			routeOverlay.mNextButton.setEnabled(true);
			// E.g. moving from 1 to 0 lands on the first route item, so previous is disabled.
			if (routeOverlay.mLastFocusedIndex == 0) {
				routeOverlay.mPreviewButton.setBackgroundDrawable(routeOverlay.mPreviewDisabled);
				routeOverlay.mPreviewButton.setEnabled(false);
			}
		}
		if (routeOverlay.mMessageListener != null) routeOverlay.mMessageListener.onRouteEvent(routeOverlay.mMapView, routeOverlay.mSelf, 2, routeOverlay.mLastFocusedIndex);
	}

}
