/*
 * Records microphone audio on a background thread and hands each block read to the SampleQueue for
 * decoding. start opens an AudioRecord and reports AUDIO_INIT_FAILED to the controller when it
 * cannot. stop clears running and waits for the thread, and the thread stops and releases the
 * recorder on its way out.
 */
package com.newland.mobjack.reader;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Records the reader from the headset microphone: 16-bit mono at 44100 Hz, in buffers of 50 ms
 * (2205 samples, what {@link DecodeRunnable} takes per poll).
 */
final class Receiver extends Recorder {
	static final int SAMPLE_RATE = 44100;
	static final int CHUNK = 2205;

	private volatile boolean running = false;
	private Thread thread = null;

	Receiver(DeviceController controller, SampleQueue queue) {
		super(controller, queue);
	}

	@Override
	void start() {
		// A second start while the thread runs is ignored, so only one recorder is ever open.
		if (running) {
			return;
		}
		final AudioRecord record;
		try {
			// The size is in bytes: CHUNK * 4 = 8820 bytes holds 4410 16-bit samples, which is two
			// chunks. It is used unless the platform minimum is larger.
			int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT), CHUNK * 4);
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
			if (record.getState() != AudioRecord.STATE_INITIALIZED) {
				record.release();
				controller.onError(ReaderError.AUDIO_INIT_FAILED);
				return;
			}
			record.startRecording();
		} catch (Exception e) {
			e.printStackTrace();
			controller.onError(ReaderError.AUDIO_INIT_FAILED);
			return;
		}
		running = true;
		thread = new Thread(new Runnable() {
			public void run() {
				try {
					while (running) {
						short[] buffer = new short[CHUNK];
						int n = record.read(buffer, 0, CHUNK);
						// A negative count is an AudioRecord error code; the loop ends, and
						// finally still stops and releases the recorder.
						if (n < 0) {
							break;
						}
						if (n > 0) {
							short[] chunk = new short[n];
							System.arraycopy(buffer, 0, chunk, 0, n);
							queue.enqueue(chunk);
						}
					}
				} finally {
					record.stop();
					record.release();
				}
			}
		});
		thread.start();
	}

	@Override
	void stop() {
		running = false;
		Thread t = thread;
		thread = null;
		// The thread is not joined when stop runs on the recording thread itself, since it would
		// wait on itself forever.
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
