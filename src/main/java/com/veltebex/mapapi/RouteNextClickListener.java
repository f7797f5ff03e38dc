/*
 * Advances the route overlay's focused index by one while it is below the adapter's last index,
 * re-enabling previous and disabling next on reaching the end, then reports event code 3 with the
 * index.
 */
package com.veltebex.mapapi;

import android.view.View;

/***
 * 继续事件监听器
 */
class RouteNextClickListener implements View.OnClickListener {
	final RouteOverlay routeOverlay;
	
	RouteNextClickListener(RouteOverlay routeOverlay) {
		this.routeOverlay = routeOverlay;
	}

	@Override
	public void onClick(View v) {
		routeOverlay.mNextButton.setBackgroundDrawable(routeOverlay.mNextNormal);
		// With no adapter, or with focus already on the last item, the index stays put, but the
		// event below is still sent.
		if (routeOverlay.mAdapter != null && routeOverlay.mLastFocusedIndex < routeOverlay.mAdapter.getCount() - 1) {
			routeOverlay.mPreviewButton.setBackgroundDrawable(routeOverlay.mPreviewNormal);
			routeOverlay.mPreviewButton.setEnabled(true);
			routeOverlay.mLastFocusedIndex++;
			// With 3 items, moving from 1 to 2 reaches the last index, so next is disabled.
			if (routeOverlay.mLastFocusedIndex == routeOverlay.mAdapter.getCount() - 1) {
				routeOverlay.mNextButton.setBackgroundDrawable(routeOverlay.mNextDisabled);
				routeOverlay.mNextButton.setEnabled(false);
			}
		}
		if (routeOverlay.mMessageListener != null) routeOverlay.mMessageListener.onRouteEvent(routeOverlay.mMapView, routeOverlay.mSelf, 3, routeOverlay.mLastFocusedIndex);
	}

}
