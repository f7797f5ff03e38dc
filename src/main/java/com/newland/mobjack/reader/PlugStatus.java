package com.newland.mobjack.reader;

import android.content.Intent;

/**
 * Whether a session watches the headset plug: while it does, unplugging interrupts the session.
 */
final class PlugStatus {
	private final DeviceController controller;
	private volatile boolean watching = false;

	PlugStatus(DeviceController controller) {
		this.controller = controller;
	}

	/** Starts watching; with nothing plugged in the listener hears of it at once. */
	void start() {
		watching = true;
		// With nothing plugged in, onNoDevice is posted at once instead of waiting for a plug
		// event.
		if (!controller.reader.isRecording()) {
			controller.onNoDevice();
		}
	}

	void stop() {
		watching = false;
	}

	boolean isWatching() {
		return watching;
	}

	/** A headset-plug intent reporting a plugged headset (null-safe). */
	static boolean isPlugged(Intent intent) {
		// The state extra is 1 when plugged; a missing extra counts as unplugged.
		return intent != null && intent.getIntExtra("state", 0) == 1;
	}
}
