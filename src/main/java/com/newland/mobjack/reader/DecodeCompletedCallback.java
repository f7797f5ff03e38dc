/*
 * Passes the controller's current decode result to onDecodeCompleted with an empty first argument,
 * then clears currentTxn even when no listener or result exists.
 */
package com.newland.mobjack.reader;

class DecodeCompletedCallback implements Runnable {

	final CardSwipeReader reader;

	DecodeCompletedCallback(CardSwipeReader reader) {
		this.reader = reader;
	}

	public void run() {
		if (reader.listener != null) {
			DecodeResult txn = reader.control.currentTxn;
			if (txn != null) {
				reader.listener.onDecodeCompleted("", txn.ksn(), txn.encTracks(), txn.track1Length(),
						txn.track2Length(), txn.track3Length(), txn.randomNumber(), txn.maskedPan(), txn.expiryDate(),
						txn.cardholderName());
			}
		}
		reader.control.currentTxn = null;
	}

}
