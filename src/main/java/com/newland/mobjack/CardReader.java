package com.newland.mobjack;

import com.fenvetix.cardreader.api.ReaderListener;
import com.fenvetix.cardreader.api.ReaderState;

/**
 * A card reader session owner: reads the KSN, starts and stops swipe sessions and reports them to a
 * {@link ReaderListener}.
 */
public abstract class CardReader {

	/**
	 * Frees the reader; subclasses stop their session first. A released reader is no longer ready.
	 */
	public void release() {
		// This is the whole base release. An override that skips it leaves the reader enabled.
		setEnabled(false);
	}

	protected abstract void applyConfig(ReaderListener config);

	protected abstract ReaderListener getConfig();

	public abstract void setEnabled(boolean enable);

	public abstract boolean isReady();

	public abstract ReaderState getState();

	/**
	 * Starts a swipe session whose progress goes to the configured ReaderListener.
	 */
	public abstract void startReading();

	public abstract void stopReading();

	/** Whether a reader is plugged in, so that a session can record it. */
	public abstract boolean isRecording();

	/** Reads the reader's KSN, blocking; "" when none arrived. */
	public abstract String getKsn();
}
