/*
 * Stand-in for cn.com.fmsh.DeviceException of the FMSH audio card-reader SDK (not available to the build).
 * Only what com.fenvetix.swipe.CardReader uses.
 */
package cn.com.fmsh;

/** Error reported by the reader device. */
public class DeviceException extends Exception {

	public DeviceException(String message) {
		super(message);
	}
}
