/*
 * Timer task that flips a location overlay's blink flags on every tick and asks its map view to
 * redraw, stopping blinking after more than 300 ticks.
 */
package com.veltebex.mapapi;

import java.util.TimerTask;

class LocationBlinkTask extends TimerTask {
	final MyLocationOverlay locationOverlay;
	
	LocationBlinkTask(MyLocationOverlay locationOverlay) {
		this.locationOverlay = locationOverlay;
	}
	
	@Override
	public void run() {
		locationOverlay.tickCount++;
		if (locationOverlay.blinkOn) {
			locationOverlay.blinkOn = false;
			locationOverlay.blinkOff = true;
		} else {
			locationOverlay.blinkOn = true;
			locationOverlay.blinkOff = false;
		}
		// postInvalidate is used because a Timer runs off the UI thread; clearing blinking here
		// also skips the redraw below, so this last redraw is the only one.
		if (locationOverlay.tickCount > 300) {
			locationOverlay.blinking = false;
			locationOverlay.mapView.postInvalidate();
		}
		if (locationOverlay.blinking) {
			locationOverlay.mapView.postInvalidate();
		}
	}

}
