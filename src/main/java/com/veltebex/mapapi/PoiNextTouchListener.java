/*
 * On press the POI next button shows its selected background; returning false lets the view go on
 * handling the touch, so its click listener still fires.
 */
package com.veltebex.mapapi;

import android.view.MotionEvent;
import android.view.View;

/**
 * 继续事件监听器
 */
class PoiNextTouchListener implements View.OnTouchListener {
	final PoiOverlay poiOverlay;
	
	PoiNextTouchListener(PoiOverlay poiOverlay) {
		super();
		this.poiOverlay = poiOverlay;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			poiOverlay.nextButton.setBackgroundDrawable(poiOverlay.nextSelectedDrawable);
		}
		return false;
	}

}
