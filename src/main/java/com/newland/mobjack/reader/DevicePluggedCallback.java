/*
 * Forwards a device-plugged event to the reader's listener, skipping it when no listener is set.
 */
package com.newland.mobjack.reader;

class DevicePluggedCallback implements Runnable {

	final CardSwipeReader reader;

	DevicePluggedCallback(CardSwipeReader reader) {
		this.reader = reader;
	}

	public void run() {
		if (reader.listener != null) {
			reader.listener.onDevicePlugged();
		}
	}

}
