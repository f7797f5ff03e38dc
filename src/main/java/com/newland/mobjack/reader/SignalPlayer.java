/*
 * Plays encoded data as 8-bit stereo PCM at 48000 Hz, with the left and right channels always in
 * opposite phase. The constructor builds three waveforms: a carrier, a start tone carrying
 * prefixBytes, and a stop tone. start runs playLoop on its own thread, which raises the music
 * stream to full volume, writes the start tone once and then keeps writing stop tones, the buffer
 * queued by send, or the carrier. setFrequencyDrop, send and stop reach that loop only through the
 * frequencyDrop, pendingBuffer and running fields. stop mutes the stream, and the loop puts the
 * saved volume back when it exits.
 */
package com.newland.mobjack.reader;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

final class SignalPlayer
{
	private boolean running = false;
	private byte[] pendingBuffer = null;
	private Thread thread = null;
	private Lock lock= new ReentrantLock();;

	private byte[] startTone = null;
	private byte[] carrierTone = null;
	private byte[] stopTone = null;
	private int frequencyDrop = 0;
	/**
	 * buildStartTone encodes these bytes into the start tone, so the second byte must be set
	 * before buildWaveforms runs, as the constructor does.
	 */
	private byte[] prefixBytes = { (byte) '=', 0 };

    private AudioManager audioManager;
    private int maxVolume;
    private int savedVolume;
	private DeviceController host;
	private AudioTrack audioTrack = null;
	public SignalPlayer(DeviceController host) {
		this.host = host;

		String model = Build.MODEL;
		System.out.println(model);
		// For these two models the start tone carries '=' followed by 1 instead of 0.
		if (model.equalsIgnoreCase("ME525+")|| model.equalsIgnoreCase("MB525"))
		{
			this.prefixBytes[1] = 1;
			System.out.println("set to 50mv");
		}
		buildWaveforms();

        // The savedVolume read here is replaced by setMaxVolume when playback begins.
        audioManager = this.host.getAudioManager();
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	// Writes one bit as 5 sample pairs (10 bytes).
	private int writeBitSymbol(byte[] output, int startIndex, int bit)
	{
		// A 1 bit puts 0xFF on the left and 0 on the right of each frame, and a 0 bit the reverse;
		// any nonzero value counts as 1, so callers can pass a masked value such as 0x40.
		byte first = (bit == 0) ? 0 : (byte) 0xFF;
		byte second = (bit == 0) ? (byte) 0xFF : 0;
		for (int i = 0; i < 10; i += 2) {
			output[startIndex + i] = first;
			output[startIndex + i + 1] = second;
		}
		return 10;
	}

	private int encodeFrame(byte[] data, byte[] output, int startIndex) {
		if (data == null) {
			return startIndex;
		}
		data = toManchester(data);

		// When output lacks room, nothing is written and startIndex comes back unchanged.
		if (output.length - startIndex <= (data.length * 32 + 16) * 10 + 50 * 4 * 2) {
			return startIndex;
		}

		// Frame layout: 16 one-bits, then for each Manchester byte a 0 start bit, 8 data bits from
		// the least significant, a parity bit that makes the count of ones even, and six 1 bits,
		// which is 16 bits or 160 bytes per byte.
		for (int i = 0; i < 16; ++i) {
			startIndex += writeBitSymbol(output, startIndex, 1);
		}

		for (int i = 0; i < data.length; ++i) {
			startIndex += writeBitSymbol(output, startIndex, 0);
			int digit = 1;
			int ones = 0;
			for (int j = 0; j < 8; ++j) {
				int bit = data[i] & digit;
				if (bit != 0) {
					++ones;
				}
				startIndex += writeBitSymbol(output, startIndex, bit);
				digit <<= 1;
			}
			int parity = (ones % 2 == 0) ? 0 : 1;
			startIndex += writeBitSymbol(output, startIndex, parity);
			startIndex += writeBitSymbol(output, startIndex, 1);
			startIndex += writeBitSymbol(output, startIndex, 1);
			startIndex += writeBitSymbol(output, startIndex, 1);
			startIndex += writeBitSymbol(output, startIndex, 1);
			startIndex += writeBitSymbol(output, startIndex, 1);
			startIndex += writeBitSymbol(output, startIndex, 1);
		}

		// end of the encoded frame; its inverted copy is appended below
		int backup = startIndex;
		// Ten carrier cycles of 10 frames per polarity, 400 bytes in all, separate the frame from
		// its inverted copy.
		int adjustLength = 10;
		for (int i = 0; i < adjustLength; ++i) {
			if (startIndex >= output.length) {
				break;
			}

			for (int j = 0; j < 10; ++j) {
				if (startIndex >= output.length) {
					break;
				}
				output[startIndex++] = 0;
				output[startIndex++] = -1;
			}

			for (int j = 0; j < 10; ++j) {
				if (startIndex >= output.length) {
					break;
				}
				output[startIndex++] = -1;
				output[startIndex++] = 0;
			}
		}

		// The copy starts at index 0 of output, not at the frame's start, so any lead-in already
		// in output is inverted too; inverting swaps 0 and 0xFF, which swaps the channels.
		for (int i = 0; i < backup; ++i) {
			if (startIndex >= output.length) {
				break;
			}
			byte b = output[i];
			output[startIndex++] = (byte)((~b)&0xFF);
		}

		adjustLength = 10;
		for (int i = 0; i < adjustLength; ++i) {
			if (startIndex >= output.length) {
				break;
			}

			for (int j = 0; j < 10; ++j) {
				if (startIndex >= output.length) {
					break;
				}
				output[startIndex++] = 0;
				output[startIndex++] = -1;
			}

			for (int j = 0; j < 10; ++j) {
				if (startIndex >= output.length) {
					break;
				}
				output[startIndex++] = -1;
				output[startIndex++] = 0;
			}
		}
		return startIndex;
	}

	private byte[] toManchester(byte[] data) {
		// Input of five bytes or fewer, or input not starting with 0xA5, is wrapped as 0xA5, a
		// two-byte big-endian length, the data, Checksum.compute over the bytes from index 1, and
		// 0x5A, so two input bytes become seven.
		if (data.length <= 5 || data[0] != (byte) 0xA5) {
			byte[] temp = new byte[data.length + 5];
			temp[0] = (byte) 0xA5;
			temp[1] = (byte)((data.length >> 8) & 0xff);
			temp[2] = (byte)(data.length & 0xff);
			System.arraycopy(data, 0, temp, 3, data.length);
			temp[temp.length - 2] = Checksum.compute(temp, 1, temp.length - 2);
			temp[temp.length - 1] = (byte) 0x5A;
			data = temp;
		}
		if (host.isAudioReady()) {
			System.out.println("Sending:");
			for (int i = 0; i < data.length; i++)
				System.out.printf("%02X", data[i]);
			System.out.println();
		}

		// Each data bit becomes two bits, 1 as 10 and 0 as 01, so 0xA5 turns into 0x99 and 0x66;
		// the output starts with two 0xBD bytes and three zero bytes, and the pairs begin at index
		// 5.
		byte[] output = new byte[data.length * 2 + 5];
		for (int i = 0; i < 2; ++i)
			output[i] = (byte) 0xBD;
		for (int i = 0; i < data.length; ++i)
		{
			int high = (data[i] & 0x80) != 0 ? 0x80 : 0x40;
			high |= (data[i] & 0x40) != 0 ? 0x20 : 0x10;
			high |= (data[i] & 0x20) != 0 ? 0x08 : 0x04;
			high |= (data[i] & 0x10) != 0 ? 0x02 : 0x01;
			output[i * 2 + 5] = (byte) (high & 0xff);
			int low = (data[i] & 0x08) != 0 ? 0x80 : 0x40;
			low |= (data[i] & 0x04) != 0 ? 0x20 : 0x10;
			low |= (data[i] & 0x02) != 0 ? 0x08 : 0x04;
			low |= (data[i] & 0x01) != 0 ? 0x02 : 0x01;
			output[i * 2 + 1 + 5] = (byte) (low & 0xff);
		}
		if (host.isAudioReady()) {
			System.out.println("Sending Manchester:");
			for (int i = 0; i < output.length; i++)
				System.out.printf("%02X", output[i]);
			System.out.println();
		}
		return output;
	}

	private void softenEdges(byte[] samples) {
		// i advances 4 bytes per pass, so every other frame is compared with the frame before it.
		// When their left bytes differ, both frames are pulled halfway toward 0x80, for example
		// 0xFF to 0xBF and 0 to 0x40. The first frame is always pulled.
		for (int i = 0; i < samples.length; i += 2) {
			if (i >= 2) {
				if (samples[i] == samples[i-2]) {
					continue;
				}

				int s = samples[i-2] & 0xFF;
				samples[i-2] = (byte) (((s + 0x80)/2) & 0xFF);
				s = samples[i] & 0xFF;
				samples[i] = (byte) (((s + 0x80)/2) & 0xFF);
				s = samples[i-1] & 0xFF;
				samples[i-1] = (byte) (((s + 0x80)/2) & 0xFF);
				s = samples[i+1] & 0xFF;
				samples[i+1] = (byte) (((s + 0x80)/2) & 0xFF);
			} else {
				int s = samples[0] & 0xFF;
				samples[0] = (byte) (((s + 0x80)/2) & 0xFF);
				s = samples[1] & 0xFF;
				samples[1] = (byte) (((s + 0x80)/2) & 0xFF);
			}
			i += 2;
		}
	}
    private void mute(){
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0,0);
    }
    private void setMaxVolume(){
        // The level is recorded just before raising it, so restoreVolume returns to the level from
        // before playback even after stop has muted the stream.
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != maxVolume)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume,0);
    }

    private void restoreVolume(){
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != savedVolume)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume,0);
    }
	

    final void playLoop() {
		// minBuffer: 最小缓冲器
		try {
			int minBuffer = AudioTrack.getMinBufferSize(48000,
					AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_8BIT);
			// The buffer is twice the platform minimum but at least twice the carrier, 80000
			// bytes, so a whole carrier write fits.
			minBuffer *= 2;
			if (minBuffer < (carrierTone.length * 2)) {
				minBuffer = carrierTone.length * 2;
			}

			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 48000, // sample rate

					AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_8BIT, minBuffer,
					AudioTrack.MODE_STREAM);// MODE_STREAM:流 MODE_STATIC:静态
            setMaxVolume();
			audioTrack.flush();
			audioTrack.write(startTone, 0, startTone.length);
			audioTrack.play();// 播放
		} catch (Exception e) {
			if (host.isAudioReady())
				e.printStackTrace();
			// The volume is restored only when the track exists, since setMaxVolume runs after the
			// track is created.
			if (audioTrack != null) {
				audioTrack.release();
				audioTrack = null;
				restoreVolume();
			}
			running = false;
			host.onError(ReaderError.AUDIO_INIT_FAILED);
			return;
		}


		int temp = 0;
		try {
			for (;;) {
				if (!running) {
					break;
				}

				try {
					// 每40ms查询一次
					for (int i = 0; i < 5; ++i) {
						Thread.sleep(40);
						if (!running)
							return;
						if (pendingBuffer != null)
							break;
					}
					lock.lock();
					try {
						temp = -1;
						// With frequencyDrop above 2, stop tones go out before a pending buffer,
						// then the buffer, then the remaining stop tones, then the carrier.
						// Example: frequencyDrop 4 and a pending buffer give stop, stop, buffer,
						// stop, stop, carrier.
						if (frequencyDrop > 2) {
							temp = audioTrack.write(stopTone, 0, stopTone.length);
							if (host.isAudioReady())
								System.out.printf("reducing freq #%d\n",
										frequencyDrop);
							--frequencyDrop;
						} else if (pendingBuffer != null) {
							temp = audioTrack.write(pendingBuffer, 0,
									pendingBuffer.length);
							pendingBuffer = null;
						} else if (frequencyDrop > 0) {
							if (host.isAudioReady())
								System.out.printf("reducing freq #%d\n",
										frequencyDrop);
							--frequencyDrop;
							temp = audioTrack.write(stopTone, 0, stopTone.length);
						} else {
							temp = audioTrack
									.write(carrierTone, 0, carrierTone.length);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					lock.unlock();

					// 音频播放器的状态是否已经关闭了
					if (temp == AudioTrack.ERROR_INVALID_OPERATION
							|| temp == AudioTrack.ERROR_BAD_VALUE) {
						running = false;
						host.onError(ReaderError.AUDIO_WRITE_FAILED);
						return;
					}
					audioTrack.flush();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		} finally {
			try {
				// This runs on every exit of the loop, including write errors and stop, so the
				// track is released and the level saved by setMaxVolume is put back.
				if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
					audioTrack.pause();
				}
				audioTrack.release();
			} catch (Exception ex) {
				System.err.println("unexcept audiotrack status!");
				ex.printStackTrace();
			}
			audioTrack = null;

	        restoreVolume();
		}
	}


	/*
	 * 初始化3个波形数组，carrierTone;startTone;stopTone.
	 */
	private void buildWaveforms() {
		buildCarrierTone();
		buildStartTone();
		buildStopTone();
	}

	private void buildCarrierTone() {
		double ms = 1000;
		final double halfWave = 10;
		// 1000 × 10 × 2 gives 20000 frames, or 40000 bytes. round(i / 10.0) % 2 gives a first
		// half-wave of 5 frames and 10 frames after that, a 20-frame period, which is 2400 Hz at
		// 48000 Hz.
		int sampleCount = (int) Math.round(ms * halfWave * 2);
		carrierTone = new byte[sampleCount << 1];
		for (int i = 0; i < sampleCount; i++) {
			int t = (int) Math.round(i / 10.0) % 2;
			if (t == 0) {
				carrierTone[i << 1] = 0;
				carrierTone[(i << 1) | 1] = -1;
			} else {
				carrierTone[i << 1] = -1;
				carrierTone[(i << 1) | 1] = 0;
			}
		}
		softenEdges(carrierTone);
	}

	private void buildStartTone() {
		// The 19200 bytes are 9600 frames, 0.2 s of sound. The lead-in is 10 carrier cycles, the
		// first two at the reduced amplitude of 0x40 and 0xC0, followed by the prefix frame and
		// then carrier to the end.
		final int length = 19200;
		final int length2 = 1920;
		startTone = new byte[length];
		int i = 0;
		for (int j = 0; j < 10; ++j) {
			for (int k = 0; k < 10 && i < startTone.length; ++k) {
				if (j < 2) {
					startTone[i++] = 0x40;
					startTone[i++] = (byte) 0xC0;
				} else {
					startTone[i++] = 0;
					startTone[i++] = (byte) 0xFF;
				}
			}

			for (int k = 0; k < 10 && i < startTone.length; ++k) {
				if (j < 2) {
					startTone[i++] = (byte) 0xC0;
					startTone[i++] = 0x40;
				} else {
					startTone[i++] = (byte) 0xFF;
					startTone[i++] = 0;
				}
			}
		}
		i = encodeFrame(prefixBytes, startTone, i);
		for (int j = 0; j < length2; ++j) {
			if (i >= startTone.length) {
				break;
			}

			for (int k = 0; k < 10; ++k) {
				if (i >= startTone.length) {
					break;
				}
				startTone[i++] = 0;
				startTone[i++] = -1;
			}

			for (int k = 0; k < 10; ++k) {
				if (i >= startTone.length) {
					break;
				}
				startTone[i++] = -1;
				startTone[i++] = 0;
			}
		}
		softenEdges(startTone);
	}

	private void buildStopTone() {
		byte[] temp = new byte[] { 0x3E, 0x3 };// '>'结束帧0x3e
		stopTone = new byte[9600];
		// Trace: the two bytes are wrapped to 7 and become 19 Manchester bytes, so the frame takes
		// 16 + 19 × 16 = 320 bits, or 3200 bytes. With two 400-byte carrier gaps and the 3200-byte
		// inverted copy, i reaches 7200, and carrier fills the rest up to 9600.
		int i = encodeFrame(temp, stopTone, 0);
		while (i < stopTone.length) {
			for (int j = 0; j < 10 && i < stopTone.length; ++j) {
				stopTone[i++] = 0;
				stopTone[i++] = -1;
			}

			for (int j = 0; j < 10 && i < stopTone.length; ++j) {
				stopTone[i++] = -1;
				stopTone[i++] = 0;
			}
		}
		softenEdges(stopTone);
	}

	/**
	 * running is set before the thread starts, so a second call while playing is ignored.
	 */
	public synchronized void start() {
		if (isRunning()) {
			return;
		}
		running = true;
		Runnable r = new PlayerRunnable(this);
		thread = new Thread(r);
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
	}

	/**
	 * Sets the number of stop-tone writes playLoop makes; values above 2 put the first of them
	 * ahead of the next pending buffer.
	 */
	public void setFrequencyDrop(int times) {
		this.frequencyDrop = times;
	}

	void send(byte[] data) {
		// 19200 bytes give 0.2 s of sound. Input of up to 21 bytes that gets wrapped still fits
		// the frame; at 22 bytes encodeFrame writes nothing and the buffer is carrier only.
		byte[] output = new byte[19200];
		if (data == null) {
			host.onError(ReaderError.NO_DATA);
			return;
		}
		int i = encodeFrame(data, output, 0);
		while (i < output.length) {
			for (int j = 0; j < 10 && i < output.length; ++j) {
				output[i++] = 0;
				output[i++] = -1;
			}

			for (int j = 0; j < 10 && i < output.length; ++j) {
				output[i++] = -1;
				output[i++] = 0;
			}
		}
		// A buffer that playLoop has not yet taken is replaced, not queued.
		pendingBuffer = output;
		softenEdges(pendingBuffer);
	}

	public void stop() {
		synchronized (this) {
			if (!running) {
				return;
			}
			try {
                // Muting first silences the stream while the loop winds down; the loop's exit
                // restores the level saved when playback began.
                mute();
				this.running = false;
			} catch (Exception ex) {
				ex.printStackTrace();
				return;
			}
			try {
				if (thread.isAlive()) {
					// Waits at most one second for playLoop to end, then returns regardless.
					thread.join(1000);
				}
			} catch (Exception ex) {
			}
		}
	}

	public boolean isRunning() {
		return this.running;
	}
}
