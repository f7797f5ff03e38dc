/*
 * Click handler for the POI detail button: restores the button's normal background, which the
 * touch listener set to selected on press, and reports event code 1 with the focused item index to
 * the message listener, if one is set.
 */
package com.veltebex.mapapi;

import android.view.View;

/**
 * 详细事件监听器
 */
class PoiDetailClickListener implements View.OnClickListener {
	final PoiOverlay poiOverlay;
	
	PoiDetailClickListener(PoiOverlay poiOverlay) {
		super();
		this.poiOverlay = poiOverlay;
	}

	@Override
	public void onClick(View v) {
		poiOverlay.listButton.setBackgroundDrawable(poiOverlay.listNormalDrawable);
		if (poiOverlay.messageListener != null) poiOverlay.messageListener.onPoiEvent(poiOverlay.mapView, poiOverlay.self, poiOverlay.mFocusedItemIndex,1);
    }

}
