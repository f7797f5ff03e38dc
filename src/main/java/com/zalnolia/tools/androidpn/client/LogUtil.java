package com.zalnolia.tools.androidpn.client;

/**
 * Tags of the push classes' log lines.
 */
public class LogUtil {

	/** The class's own simple name. */
	public static String makeLogTag(Class cls) {
		// The package is left out, so classes with the same simple name share a tag.
		return cls.getSimpleName();
	}
}
