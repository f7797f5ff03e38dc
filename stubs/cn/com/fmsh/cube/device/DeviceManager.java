/*
 * Stand-in for cn.com.fmsh.cube.device.DeviceManager of the FMSH audio card-reader SDK (not available to the build).
 * Only what com.fenvetix.swipe.CardReader uses.
 */
package cn.com.fmsh.cube.device;

/** Hands out the audio-port reader device. */
public class DeviceManager {

	private static final DeviceManager INSTANCE = new DeviceManager();

	private final AudioDevice device = new AudioDevice();

	public static DeviceManager getInstance() {
		return INSTANCE;
	}

	public AudioDevice getDevice() {
		return device;
	}
}
