/*
 * Forwards a device-unplugged event to the reader's listener, skipping it when no listener is set.
 */
package com.newland.mobjack.reader;

class DeviceUnpluggedCallback implements Runnable {

	final CardSwipeReader reader;

	DeviceUnpluggedCallback(CardSwipeReader reader) {
		this.reader = reader;
	}

	public void run() {
		if (reader.listener != null) {
			reader.listener.onDeviceUnplugged();
		}
	}

}
