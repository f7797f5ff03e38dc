/*
 * Stand-in for cn.com.fmsh.cube.device.AudioDevice of the FMSH audio card-reader SDK (not available to the build).
 * A plain device with no audio behind it: no reader ever answers, so powerOn fails and every exchange
 * returns nothing with getLastError() < 0.
 */
package cn.com.fmsh.cube.device;

import android.content.Context;

import cn.com.fmsh.DeviceException;

/** Reader on the audio port. */
public class AudioDevice {

	/** No reader answered. */
	public static final int ERROR_NO_DEVICE = -1;

	private int lastError = 0;

	/** Powers the reader through the audio port; >= 0 on success. */
	public int powerOn(int sampleRate, int dacRate, int gain, int pollDelayMs, int stream, Context context,
			int windowMs, String params) throws DeviceException {
		lastError = ERROR_NO_DEVICE;
		return lastError;
	}

	public void powerOff(boolean trackSwipe) throws DeviceException {
	}

	/** Sends a command (empty = read KSN); the reply keeps its status word 90 00. */
	public byte[] sendCommand(byte[] command, int timeoutMs) throws DeviceException {
		lastError = ERROR_NO_DEVICE;
		return null;
	}

	/** mode 0: send only; mode 1: wait for the swipe data. */
	public byte[] sendThenRecv(byte[] command, int mode, int timeoutMs) throws DeviceException {
		lastError = ERROR_NO_DEVICE;
		return null;
	}

	/** Result of the last exchange (< 0 error). */
	public int getLastError() {
		return lastError;
	}

	/** Abandons a pending exchange. */
	public void giveUp() throws DeviceException {
	}
}
