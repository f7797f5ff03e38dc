/*
 * Turns gestures reported by a GestureDetector into map actions: scrolls pan the map through its
 * controller, flings start an animation, and single taps are converted to a GeoPoint and offered
 * to the map's overlays. Scroll and fling do nothing while the map view reports multi-touch, so a
 * pinch does not also pan the map.
 */
package com.veltebex.mapapi;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.List;

class MapGestureListener implements GestureDetector.OnGestureListener {
	final MapView mapView;
	
	MapGestureListener(MapView mapView) {
		this.mapView = mapView;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (!mapView.isMultiTouch) {
			// Loading is switched off on the shared loader before the fling animation starts.
			MapView.load.mDisableLoad = true;
			mapView.controller.animateTo(velocityX, velocityY);
			Log.i("mylog", "执行了onfling");
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (!mapView.isMultiTouch) {
			// Distances are truncated to whole pixels, so sub-pixel movement is dropped.
			mapView.controller.scrollBy((int) distanceX, (int) distanceY);
			Log.i("mylog", "执行了");
			mapView.invalidate();
		} else {
			Log.i("mylog", "没执行");
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		boolean found = false;
		int x = (int) e.getX();
		int y = (int) e.getY();
		GeoPoint getP = mapView.getProjection().fromPixels(x,y);
		// Overlays are tried in list order and the first whose onTap returns true ends the search;
		// returning false tells the detector that no overlay used the tap.
		for (Overlay overlay : (List<Overlay>) mapView.overlays) {
			if (overlay.onTap(getP, mapView)) {
				found = true;
				mapView.postInvalidate();
				break;
			}
		}
		return found;
	}
}
