package com.newland.mobjack.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Headset plug and media button broadcasts: plugging and unplugging are reported, unplugging
 * interrupts a watched session, and the reader's signal must not reach other apps as a media button.
 */
final class HeadsetReceiver extends BroadcastReceiver {
	private final CardSwipeReader reader;

	HeadsetReceiver(CardSwipeReader reader) {
		this.reader = reader;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
			// Consumes the button event that the reader's signal raises; this only takes effect on
			// an ordered broadcast.
			abortBroadcast();
			return;
		}
		// The sticky state handed over at registration is not a change.
		if (!Intent.ACTION_HEADSET_PLUG.equals(action) || isInitialStickyBroadcast()) {
			return;
		}
		if (PlugStatus.isPlugged(intent)) {
			reader.control.post(reader.devicePluggedCallback);
		} else {
			// Only a watched session is stopped. The unplug itself is reported either way, after
			// the interruption.
			if (reader.plugStatus.isWatching()) {
				reader.stopReading();
				reader.control.post(reader.interruptedCallback);
			}
			reader.control.post(reader.deviceUnpluggedCallback);
		}
	}
}
