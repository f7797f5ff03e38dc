package com.newland.mobjack.reader;

/**
 * Source of the reader's samples: it hands recorded buffers to the queue the decoder polls.
 */
abstract class Recorder {
	final DeviceController controller;
	final SampleQueue queue;

	Recorder(DeviceController controller, SampleQueue queue) {
		this.controller = controller;
		this.queue = queue;
	}

	/**
	 * Implementations hand each buffer to queue and report failures to controller.
	 */
	abstract void start();

	abstract void stop();
}
