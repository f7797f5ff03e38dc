/*
 * Polls the owner's listener every 50 ms for audio chunks and works in two phases set by the
 * owner's stopRequested flag. First it runs SignalDetector.detectSignal on each chunk to find a
 * start. Then it appends chunks until detectEnd reports an end or more than 52795 samples are
 * held. The collected samples go to SignalDetector.decode, and the result goes to the owner's
 * controller.
 */
package com.newland.mobjack.reader;

class DecodeRunnable implements Runnable
{
	final Poller owner;

	DecodeRunnable(Poller poller) { owner = poller; }
	public void run()
	{
		final int SAMPLE_MAX = 55000;
		short[] all = new short[SAMPLE_MAX];
		int secondphase_max_count = 0;
		int collected = 0;
		int test;
		while (owner.running) {
			try {
				Thread.sleep(50);
				short[] sample = owner.listener.poll();
				if (sample != null) {
					if (!owner.stopRequested) {
						//analyzing whether the sound we've got are data sound or trash.
						test = SignalDetector.detectSignal(sample, 0, sample.length);
						if (test >= 0) {
							// With chunks of N samples, a result of 150 keeps the previous chunk
							// and the buffer holds 2N after the copy, while 250 drops it and the
							// buffer holds N.
							if (test > 200) {
								collected = 0;
							}
							owner.controller.onReset();
							owner.stopRequested = true;
						} else {
							if (secondphase_max_count < test) {
								secondphase_max_count = test;
								collected = 0;
							} else if (test >= -3) {
								if (secondphase_max_count < -50)
								{
									collected = 0;
									System.out.println("Perheps DATA");
								}
								secondphase_max_count = 0;
								collected = 0;
							} else if (test < -3) {
								collected = 0;
							}
						}
					}

					System.arraycopy(sample, 0, all, collected, sample.length);
					collected += sample.length;
					if (owner.stopRequested) {
						test = SignalDetector.detectEnd(sample, 0, sample.length);
						if (test > 0 || collected > 52795) {
							try {
								if (owner.controller.isAudioReady()) {
									System.out
											.printf("To decode %d samples\n", collected);
								}
								DecodeResult value = SignalDetector.decode(all, collected);
								if (value != null) {
									int ret = value.code;
									owner.controller.onDataReceived(value);
								} else {
									owner.controller
											.onResult(com.fenvetix.reader.status.ResultCode.DECODE_UNKNOWN_ERROR);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							// The reset runs even when decoding threw, so the next chunk starts a
							// fresh search.
							owner.stopRequested = false;
							collected = 0;
						}
						continue;
					}
				} else {
					continue;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		owner.running = false;
	}
}
