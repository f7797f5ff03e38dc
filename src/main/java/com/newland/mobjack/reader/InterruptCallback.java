/*
 * Forwards an interruption to the reader's listener when one is set.
 */
package com.newland.mobjack.reader;

class InterruptCallback implements Runnable {

	final CardSwipeReader reader;

	InterruptCallback(CardSwipeReader reader) {
		this.reader = reader;
	}

	public void run() {
		if (reader.listener != null) {
			reader.listener.onInterrupted();
		}
	}

}
