/*
 * Moves the POI overlay's focus one item back, re-enabling next when leaving the last item, then
 * reports event code 2 with the index. At index 0 nothing moves, but the event is still sent.
 */
package com.veltebex.mapapi;

import android.view.View;

/**
 * 后退事件监听器
 */
class PoiPrevClickListener implements View.OnClickListener {
	final PoiOverlay poiOverlay;
	
	PoiPrevClickListener(PoiOverlay poiOverlay) {
		super();
		this.poiOverlay = poiOverlay;
	}

	@Override
	public void onClick(View v) {
		poiOverlay.prevButton.setBackgroundDrawable(poiOverlay.prevNormalDrawable);
		if (poiOverlay.mFocusedItemIndex > 0) {
			if (poiOverlay.mFocusedItemIndex == poiOverlay.poiItems.size() - 1) {
				poiOverlay.nextButton.setBackgroundDrawable(poiOverlay.nextNormalDrawable);
				poiOverlay.nextButton.setEnabled(true);
			} else if (poiOverlay.mFocusedItemIndex == 1) {
				poiOverlay.prevButton.setBackgroundDrawable(poiOverlay.prevDisabledDrawable);
				poiOverlay.prevButton.setEnabled(false);
			}
			poiOverlay.mFocusedItemIndex--;
		}
		if (poiOverlay.messageListener != null) poiOverlay.messageListener.onPoiEvent(poiOverlay.mapView, poiOverlay.self, poiOverlay.mFocusedItemIndex,2);
	}
	
}
