/*
 * Zooms the map in through its controller, then refreshes the map view's controls.
 */
package com.veltebex.mapapi;

import android.view.View;

class ZoomInClickListener implements View.OnClickListener {
	final MapView mapView;
	
	ZoomInClickListener(MapView mapView) {
		this.mapView = mapView;
	}
	@Override
	public void onClick(View v) {
		mapView.controller.zoomIn();
		mapView.updateControls();
	}

}
