/*
 * Stand-in for cn.com.fmsh.cube.device.AudioDevice of the FMSH audio card-reader SDK (not available to the build).
 * A plain device with no audio behind it. With no reader attached (the default) nothing answers: powerOn fails
 * and every exchange returns nothing with getLastError() < 0. attach() plugs in a reader with a KSN and a card
 * to swipe, whose replies the device then hands back as the SDK does (status word 90 00 appended).
 */
package cn.com.fmsh.cube.device;

import android.content.Context;

import cn.com.fmsh.DeviceException;

/** Reader on the audio port. */
public class AudioDevice {

	/** No reader answered. */
	public static final int ERROR_NO_DEVICE = -1;
	/** The exchange was given up. */
	public static final int ERROR_GIVEN_UP = -2;

	private static final byte[] SW_OK = {(byte) 0x90, 0x00};

	private int lastError = 0;
	private byte[] readerKsn = null;
	private byte[] card = null;
	private volatile boolean givenUp = false;

	/** Plugs in a reader answering with this KSN; card (its data as the reader sends it) is swiped on it, or null. */
	public synchronized void attach(byte[] ksn, byte[] card) {
		this.readerKsn = ksn;
		this.card = card;
	}

	/** Unplugs the reader. */
	public synchronized void detach() {
		this.readerKsn = null;
		this.card = null;
	}

	/** Powers the reader through the audio port; >= 0 on success. */
	public synchronized int powerOn(int sampleRate, int dacRate, int gain, int pollDelayMs, int stream, Context context,
			int windowMs, String params) throws DeviceException {
		givenUp = false;
		lastError = readerKsn == null ? ERROR_NO_DEVICE : 0;
		return lastError;
	}

	public void powerOff(boolean trackSwipe) throws DeviceException {
	}

	/** Sends a command (empty = read KSN); the reply keeps its status word 90 00. */
	public synchronized byte[] sendCommand(byte[] command, int timeoutMs) throws DeviceException {
		if (readerKsn == null) {
			lastError = ERROR_NO_DEVICE;
			return null;
		}
		lastError = 0;
		return command.length == 0 ? withStatus(readerKsn) : SW_OK.clone();
	}

	/** mode 0: send only; mode 1: wait for the swipe data (until timeoutMs or giveUp when no card is swiped). */
	public byte[] sendThenRecv(byte[] command, int mode, int timeoutMs) throws DeviceException {
		byte[] swiped;
		synchronized (this) {
			if (readerKsn == null) {
				lastError = ERROR_NO_DEVICE;
				return null;
			}
			lastError = 0;
			if (mode == 0) {
				return null;
			}
			swiped = card;
		}
		if (swiped != null) {
			return withStatus(swiped);
		}
		long end = System.currentTimeMillis() + timeoutMs;
		while (!givenUp && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		}
		lastError = givenUp ? ERROR_GIVEN_UP : 0;
		return null;
	}

	/** Result of the last exchange (< 0 error). */
	public int getLastError() {
		return lastError;
	}

	/** Abandons a pending exchange. */
	public void giveUp() throws DeviceException {
		givenUp = true;
	}

	private static byte[] withStatus(byte[] reply) {
		byte[] out = new byte[reply.length + 2];
		System.arraycopy(reply, 0, out, 0, reply.length);
		System.arraycopy(SW_OK, 0, out, reply.length, 2);
		return out;
	}
}
