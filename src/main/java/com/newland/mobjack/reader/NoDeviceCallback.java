/*
 * Forwards a no-device-detected event to the reader's listener when one is set.
 */
package com.newland.mobjack.reader;

class NoDeviceCallback implements Runnable {

	final CardSwipeReader reader;

	NoDeviceCallback(CardSwipeReader reader) {
		this.reader = reader;
	}

	public void run() {
		if (reader.listener != null) {
			reader.listener.onNoDeviceDetected();
		}
	}

}
