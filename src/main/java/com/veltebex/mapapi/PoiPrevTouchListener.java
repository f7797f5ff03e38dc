/*
 * On press the POI previous button shows its selected background; returning false lets the view go
 * on handling the touch, so its click listener still fires.
 */
package com.veltebex.mapapi;

import android.view.MotionEvent;
import android.view.View;

/**
 * 后退事件监听器
 */
class PoiPrevTouchListener implements View.OnTouchListener {
	final PoiOverlay poiOverlay;
	
	PoiPrevTouchListener(PoiOverlay poiOverlay) {
		super();
		this.poiOverlay = poiOverlay;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			poiOverlay.prevButton.setBackgroundDrawable(poiOverlay.prevSelectedDrawable);
		}
		return false;
	}
	
}
