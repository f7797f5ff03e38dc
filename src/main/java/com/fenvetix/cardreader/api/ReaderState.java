package com.fenvetix.cardreader.api;

/**
 * State of an audio-jack card reader; the names match SwiperControllerState, which the adapters map
 * by name.
 */
public enum ReaderState {
	/**
	 * Receiver.getState converts these by name, and renaming one makes that valueOf throw.
	 */
	STATE_IDLE, STATE_WAITING_FOR_DEVICE, STATE_RECORDING, STATE_DECODING
}
