package com.newland.mobjack.reader;

/**
 * Decodes the recorded samples on its own thread ({@link DecodeRunnable}).
 */
final class Decoder extends Poller {
	private Thread thread = null;

	Decoder(DeviceController controller, SampleQueue queue) {
		this.controller = controller;
		this.listener = queue;
	}

	void start() {
		// A previous thread must be gone before running is set again, or it would go on too.
		join();
		running = true;
		stopRequested = false;
		// A Thread cannot be started twice, so every session gets a new one.
		thread = new Thread(new DecodeRunnable(this));
		thread.start();
	}

	void stop() {
		// Clearing running ends the thread's loop, and join waits for it unless called from that
		// thread.
		running = false;
		join();
	}

	boolean isRunning() {
		return running;
	}

	/** Waits for the thread unless called from it (a reply handler may stop the session). */
	private void join() {
		Thread t = thread;
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
