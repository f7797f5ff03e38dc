package com.zalnolia.tools.androidpn.client;

/**
 * Log tags of the push client.
 */
public class LogUtil {

	/**
	 * "Androidpn_" and the simple class name, cut to the 23 characters Android allows a tag.
	 */
	public static String makeLogTag(Class cls) {
		String tag = "Androidpn_" + cls.getSimpleName();
		return tag.length() > 23 ? tag.substring(0, 23) : tag;
	}
}
