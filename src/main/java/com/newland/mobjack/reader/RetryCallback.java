package com.newland.mobjack.reader;

/**
 * Resends the power-on frame every {@link #RETRY_MS} while the session waits for the reader's KSN.
 */
class RetryCallback implements Runnable {
	/** Power-on frame: '=' and the output level, as in the start tone. */
	static final byte[] POWER_ON = { (byte) '=', 0 };
	static final long RETRY_MS = 2000L;

	final CardSwipeReader reader;

	RetryCallback(CardSwipeReader reader) {
		this.reader = reader;
	}

	public void run() {
		// Retrying ends once the state is no longer 2 or a KSN is known, so the chain of schedules
		// stops by itself.
		if (reader.state != 2 || !"".equals(reader.control.lastKsn)) {
			return;
		}
		reader.attempts++;
		reader.detector.send(POWER_ON);
		// Each run schedules the next, one every 2000 ms.
		reader.control.scheduleRetry(RETRY_MS);
	}
}
