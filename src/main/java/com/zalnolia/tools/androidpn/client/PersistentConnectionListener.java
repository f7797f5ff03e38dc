package com.zalnolia.tools.androidpn.client;

import com.zalnolia.tools.utils.Utils;

import org.jivesoftware.smack.ConnectionListener;

/**
 * Signs in again when the push connection breaks: the broken connection is closed, so that
 * XmppManager's connect task opens a new one, and the reconnection thread starts.
 */
public class PersistentConnectionListener implements ConnectionListener {

	private static final String logTag = LogUtil.makeLogTag(PersistentConnectionListener.class);

	private final XmppManager xmppManager;

	public PersistentConnectionListener(XmppManager xmppManager) {
		this.xmppManager = xmppManager;
	}

	public void connectionClosedOnError(Exception e) {
		Utils.LogD(logTag, "push connection broken: " + e);
		// The null and connected checks let this run when the connection was never set or is
		// already closed.
		if (xmppManager.getConnection() != null && xmppManager.getConnection().isConnected()) {
			xmppManager.getConnection().disconnect();
		}
		xmppManager.startReconnectionThread();
	}

	/**
	 * Ordinary closes, as from disconnect, start no reconnection.
	 */
	public void connectionClosed() {
	}

	public void reconnectingIn(int seconds) {
	}

	public void reconnectionFailed(Exception e) {
	}

	public void reconnectionSuccessful() {
	}
}
