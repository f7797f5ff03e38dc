/*
 * Forwards a waiting-for-card-swipe event to the reader's listener when one is set.
 */
package com.newland.mobjack.reader;

class WaitingForSwipeCallback implements Runnable {

	final CardSwipeReader reader;

	WaitingForSwipeCallback(CardSwipeReader reader) {
		this.reader = reader;
	}

	public void run() {
		if (reader.listener != null) {
			reader.listener.onWaitingForCardSwipe();
		}
	}

}
