/*
 * Zooms the map out through its controller, then refreshes the map view's controls.
 */
package com.veltebex.mapapi;

import android.view.View;

class ZoomOutClickListener implements View.OnClickListener {
	final MapView mapView;
	
	ZoomOutClickListener(MapView mapView) {
		this.mapView = mapView;
	}
	@Override
	public void onClick(View v) {
		mapView.controller.zoomOut();
		mapView.updateControls();
	}

}
