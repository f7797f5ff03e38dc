package com.newland.mobjack.reader;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.fenvetix.cardreader.api.ReaderState;
import com.fenvetix.reader.status.ResultCode;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Event hub of a {@link CardSwipeReader}: the decoder, recorder and player report here, and the
 * reader's callbacks are posted from here to the main thread.
 * <p>
 * A session powers the reader on; its KSN reply starts the wait for a swipe (with a timeout of
 * {@link #SWIPE_TIMEOUT_MS}), and the card data or a failed swipe ends the wait. A one-shot session
 * (getKsn) only takes the KSN.
 */
final class DeviceController {
	/**
	 * 30000 ms is 30 s from the KSN, or from a failed swipe, to the swipe.
	 */
	static final long SWIPE_TIMEOUT_MS = 30000L;

	/** KSN of the reader; "" until its reply arrives (getKsn spins on it). */
	volatile String lastKsn = "";
	byte[] lastResponse = null;
	DecodeResult currentTxn = null;
	ResultCode lastResult = null;
	ReaderError lastError = null;

	final CardSwipeReader reader;
	private final AudioManager audioManager;
	/**
	 * Callbacks run on the main looper whichever thread reports.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * A daemon timer, so pending timeouts and retries do not keep the process alive.
	 */
	private final Timer timer = new Timer(true);
	private TimerTask swipeTimeout = null;
	/** Prints what is sent and decoded. */
	private boolean verbose = false;

	DeviceController(CardSwipeReader reader, Context context) {
		this.reader = reader;
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	boolean isAudioReady() {
		return verbose;
	}

	AudioManager getAudioManager() {
		return audioManager;
	}

	/** Runs a reader callback on the main thread. */
	void post(Runnable callback) {
		handler.post(callback);
	}

	void onWaitingForDevice() {
		post(reader.waitingForDeviceCallback);
	}

	void onNoDevice() {
		post(reader.noDeviceCallback);
	}

	/** Ends the session with onTimeout when no swipe comes in time. */
	synchronized void startSwipeTimeout() {
		// Any earlier timeout is cancelled first, so at most one is pending.
		cancelSwipeTimeout();
		swipeTimeout = new TimerTask() {
			public void run() {
				// Runs on the timer thread. The session is stopped before the callback is queued.
				reader.stopReading();
				post(reader.timeoutCallback);
			}
		};
		timer.schedule(swipeTimeout, SWIPE_TIMEOUT_MS);
	}

	private synchronized void cancelSwipeTimeout() {
		if (swipeTimeout != null) {
			swipeTimeout.cancel();
			swipeTimeout = null;
		}
	}

	/** Type-0 (USB) reader: it needs no power-on, the swipe is awaited at once. */
	void startRecording() {
		post(reader.waitingForSwipeCallback);
		startSwipeTimeout();
	}

	void scheduleRetry(long ms) {
		// The retry runs on the timer thread, not on the main thread.
		timer.schedule(new TimerTask() {
			public void run() {
				reader.retryCallback.run();
			}
		}, ms);
	}

	/** Ends the session and reports the error. */
	void onError(ReaderError error) {
		// Cancelled first so a pending timeout does not report onTimeout after the error.
		cancelSwipeTimeout();
		lastError = error;
		reader.stopReading();
		post(reader.errorCallback);
	}

	/** A reply begins; after the KSN that is the card being swiped. */
	void onReset() {
		// Before the KSN a signal is the power-on reply, not a swipe. One-shot sessions never
		// report a swipe.
		if (!"".equals(lastKsn) && !reader.stopOnFinish) {
			cancelSwipeTimeout();
			reader.readerState = ReaderState.STATE_DECODING;
			post(reader.swipeDetectedCallback);
		}
	}

	void onDataReceived(DecodeResult result) {
		if (verbose) {
			System.out.println("Received reply " + result.code + ", KSN " + result.ksn());
		}
		if (result.code == DecodeResult.SWIPE_FAILED) {
			onResult(ResultCode.DECODE_SWIPE_FAIL);
		} else if (result.code == DecodeResult.KSN) {
			// Set in one-shot sessions too; this is the value getKsn waits for.
			lastKsn = result.ksn();
			// A one-shot session is ended by its caller or its timeout.
			if (!reader.stopOnFinish) {
				reader.readerState = ReaderState.STATE_RECORDING;
				post(reader.waitingForSwipeCallback);
				startSwipeTimeout();
			}
		} else if (!"".equals(lastKsn) && !reader.stopOnFinish) {
			cancelSwipeTimeout();
			currentTxn = result;
			// The reader is stopped before the callback is posted, so the listener finds the
			// session over.
			reader.stopReading();
			post(reader.decodeCompletedCallback);
		}
	}

	/** A reply that could not be decoded; before the KSN the power-on is simply retried. */
	void onResult(ResultCode code) {
		if ("".equals(lastKsn) || reader.stopOnFinish) {
			return;
		}
		lastResult = code;
		// The reader goes back to recording with a fresh 30 s timeout, so the card can be swiped
		// again.
		reader.readerState = ReaderState.STATE_RECORDING;
		post(reader.decodeErrorCallback);
		startSwipeTimeout();
	}
}
