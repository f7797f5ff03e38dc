/*
 * Runs once when the reader's timeout timer fires: a stop-after session is ended through
 * stopReading; otherwise, if no KSN has arrived yet, an error with code -2 goes to the controller.
 */
package com.newland.mobjack.reader;

import java.util.TimerTask;

class TimeoutTask extends TimerTask {
	private final boolean stopAfter;
	final CardSwipeReader reader;

	TimeoutTask(CardSwipeReader reader, boolean stopAfter) {
		this.reader = reader;
		this.stopAfter = stopAfter;
	}

	public void run() {
		if (this.stopAfter) {
			reader.stopReading();
		} else if ("".equals(reader.control.lastKsn)) {
			reader.control
					.onError((new ReaderError(-2,
					"上电响应失败")));
		}
	}

}
