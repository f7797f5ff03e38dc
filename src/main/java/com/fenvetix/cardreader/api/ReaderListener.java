package com.fenvetix.cardreader.api;

import com.fenvetix.reader.status.ResultCode;

/**
 * Events of an audio-jack card reader; the reader delivers them on the main thread.
 */
public interface ReaderListener {
	void onDevicePlugged();

	void onDeviceUnplugged();

	void onWaitingForDevice();

	void onNoDeviceDetected();

	void onWaitingForCardSwipe();

	void onCardSwipeDetected();

	void onDecodingStart();

	/**
	 * Receiver converts this to its DecodeResult by name, so the ResultCode names must stay
	 * matched there.
	 */
	void onDecodeError(ResultCode resultCode);

	void onError(int errorCode, String message);

	void onInterrupted();

	void onTimeout();

	void onDecodeCompleted(String formatID, String ksn, String encTracks, int track1Length,
			int track2Length, int track3Length, String randomNumber, String maskedPAN,
			String expiryDate, String cardHolderName);
}
