/*
 * Reports the controller's last error code and message to the listener, then clears lastError
 * whether or not a listener was set.
 */
package com.newland.mobjack.reader;

class ErrorCallback implements Runnable {

	final CardSwipeReader reader;

	ErrorCallback(CardSwipeReader reader) {
		this.reader = reader;
	}

	public void run() {
		if (reader.listener != null) {
			reader.listener.onError(reader.control.lastError.code,
					reader.control.lastError.message);
		}
		reader.control.lastError = null;
	}

}
