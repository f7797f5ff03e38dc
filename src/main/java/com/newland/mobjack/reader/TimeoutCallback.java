/*
 * Forwards a timeout event to the reader's listener when one is set.
 */
package com.newland.mobjack.reader;

class TimeoutCallback implements Runnable {

	final CardSwipeReader reader;

	TimeoutCallback(CardSwipeReader reader) {
		this.reader = reader;
	}

	public void run() {
		if (reader.listener != null) {
			reader.listener.onTimeout();
		}
	}

}
