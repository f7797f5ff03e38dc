/*
 * On press the POI detail button shows its selected background; returning false lets the view go
 * on handling the touch, so its click listener still fires.
 */
package com.veltebex.mapapi;

import android.view.MotionEvent;
import android.view.View;

/**
 * 详细事件监听器
 */
class PoiDetailTouchListener implements View.OnTouchListener {
	final PoiOverlay poiOverlay;
	
	PoiDetailTouchListener(PoiOverlay poiOverlay) {
		super();
		this.poiOverlay = poiOverlay;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			poiOverlay.listButton.setBackgroundDrawable(poiOverlay.listSelectedDrawable);
		}
		return false;
	}

}
