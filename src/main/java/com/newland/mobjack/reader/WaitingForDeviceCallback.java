/*
 * Marks the reader STATE_WAITING_FOR_DEVICE and notifies the listener; with no listener set, the
 * state stays unchanged too.
 */
package com.newland.mobjack.reader;

import com.fenvetix.cardreader.api.ReaderState;

class WaitingForDeviceCallback implements Runnable {

	final CardSwipeReader reader;

	WaitingForDeviceCallback(CardSwipeReader reader) {
		this.reader = reader;
	}

	public void run() {
		if (reader.listener != null) {
			reader.readerState = ReaderState.STATE_WAITING_FOR_DEVICE;
			reader.listener.onWaitingForDevice();
		}
	}

}
