/*
 * Clears the controller's last response when a listener is set; nothing is reported to the
 * listener.
 */
package com.newland.mobjack.reader;

class ClearDecodeCallback implements Runnable {

	final CardSwipeReader reader;

	ClearDecodeCallback(CardSwipeReader reader) {
		this.reader = reader;
	}

	public void run() {
		if (reader.listener != null) {
			reader.control.lastResponse = null;
		}
	}

}
