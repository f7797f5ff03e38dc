/*
 * Stand-in for the newland USB reader's recorder (reader type 0), whose device and driver are not
 * available. CardSwipeReader's public constructor always picks the audio-jack type 1, so this
 * recorder is never started; it records nothing.
 */
package com.newland.mobjack.reader;

final class UsbRecorder extends Recorder {

	UsbRecorder(DeviceController controller, SampleQueue queue) {
		super(controller, queue);
	}

	@Override
	void start() {
	}

	@Override
	void stop() {
	}
}
