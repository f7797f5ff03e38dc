/*
 * Moves the POI overlay's focus one item forward, updating the backgrounds and enabled state of
 * the previous and next buttons, then reports event code 3 with the resulting index to the message
 * listener, if one is set.
 */
package com.veltebex.mapapi;

import android.view.View;

/**
 * 继续事件监听器
 */
class PoiNextClickListener implements View.OnClickListener {
	final PoiOverlay poiOverlay;
	
	PoiNextClickListener(PoiOverlay poiOverlay) {
		super();
		this.poiOverlay = poiOverlay;
	}
	
	@Override
	public void onClick(View v) {
		poiOverlay.nextButton.setBackgroundDrawable(poiOverlay.nextNormalDrawable);
		if (poiOverlay.mFocusedItemIndex == 0) {
			if (poiOverlay.poiItems.size() > 1) {
				poiOverlay.prevButton.setBackgroundDrawable(poiOverlay.prevNormalDrawable);
				poiOverlay.prevButton.setEnabled(true);
				poiOverlay.mFocusedItemIndex++;
			} else {
				// With a single item there is nowhere to go, so next is disabled and the index
				// stays 0.
				poiOverlay.nextButton.setBackgroundDrawable(poiOverlay.nextDisabledDrawable);
				poiOverlay.nextButton.setEnabled(false);
			}
		} else if (poiOverlay.mFocusedItemIndex > 0 && poiOverlay.mFocusedItemIndex < poiOverlay.poiItems.size() - 1) {
			// With 4 items and focus at 2, the move lands on the last index 3, so next is disabled
			// before the increment.
			if (poiOverlay.mFocusedItemIndex == poiOverlay.poiItems.size() - 2) {
				poiOverlay.nextButton.setBackgroundDrawable(poiOverlay.nextDisabledDrawable);
				poiOverlay.nextButton.setEnabled(false);
			}
			poiOverlay.mFocusedItemIndex++;
		}
		// The event is sent even when the index did not change.
		if (poiOverlay.messageListener != null) poiOverlay.messageListener.onPoiEvent(poiOverlay.mapView, poiOverlay.self, poiOverlay.mFocusedItemIndex,3);
	}

}
