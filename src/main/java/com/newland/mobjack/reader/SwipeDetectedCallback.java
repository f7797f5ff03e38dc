/*
 * Forwards a detected card swipe to the reader's listener, skipping it when none is set.
 */
package com.newland.mobjack.reader;

class SwipeDetectedCallback implements Runnable {

	final CardSwipeReader reader;

	SwipeDetectedCallback(CardSwipeReader reader) {
		this.reader = reader;
	}

	public void run() {
		if (reader.listener != null) {
			reader.listener.onCardSwipeDetected();
		}
	}
}
