package com.zalnolia.tools.androidpn.client;

import com.zalnolia.tools.utils.Utils;

import org.jivesoftware.smack.ConnectionListener;

/**
 * Keeps the push connection up: a connection closed on an error is dropped and the reconnection
 * thread takes over.
 */
public class PersistentConnectionListener implements ConnectionListener {

	private static final String logTag = LogUtil.makeLogTag(PersistentConnectionListener.class);

	private final XmppManager xmppManager;

	public PersistentConnectionListener(XmppManager xmppManager) {
		this.xmppManager = xmppManager;
	}

	public void connectionClosed() {
		Utils.LogD(logTag, "connectionClosed()...");
	}

	public void connectionClosedOnError(Exception e) {
		Utils.LogD(logTag, "connectionClosedOnError()...");
		if (xmppManager.getConnection() != null && xmppManager.getConnection().isConnected()) {
			xmppManager.getConnection().disconnect();
		}
		xmppManager.startReconnectionThread();
	}

	public void reconnectingIn(int seconds) {
		Utils.LogD(logTag, "reconnectingIn()...");
	}

	public void reconnectionFailed(Exception e) {
		Utils.LogD(logTag, "reconnectionFailed()...");
	}

	public void reconnectionSuccessful() {
		Utils.LogD(logTag, "reconnectionSuccessful()...");
	}
}
