package com.newland.mobjack.reader;

/**
 * State shared with the polling thread: running while it should go on, stopRequested while it is
 * collecting a reply, the queue it polls and the controller it reports to.
 */
abstract class Poller {
	/**
	 * Volatile, so the decode thread sees start and stop without locking.
	 */
	volatile boolean running = false;
	volatile boolean stopRequested = false;
	SampleQueue listener;
	DeviceController controller;
}
