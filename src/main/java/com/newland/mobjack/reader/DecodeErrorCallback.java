/*
 * Reports the controller's last result through onDecodeError with fakePowerOn raised meanwhile, so
 * reader calls made from the listener take the fake power-on path; then clears lastResult.
 */
package com.newland.mobjack.reader;

class DecodeErrorCallback implements Runnable {

	final CardSwipeReader reader;

	DecodeErrorCallback(CardSwipeReader reader) {
		this.reader = reader;
	}

	public synchronized void run() {
		reader.fakePowerOn = true;
		if (reader.listener != null) {
			reader.listener.onDecodeError(reader.control.lastResult);
		}
		reader.fakePowerOn = false;
		reader.control.lastResult = null;
	}

}
