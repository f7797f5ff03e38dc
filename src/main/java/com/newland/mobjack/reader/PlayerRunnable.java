/*
 * Runs SignalPlayer.playLoop on the thread that SignalPlayer.start creates.
 */
package com.newland.mobjack.reader;

class PlayerRunnable implements Runnable {
	final SignalPlayer player;

	PlayerRunnable(SignalPlayer player) {
		this.player = player;
	}

	public void run() {
		player.playLoop();
	}
}
