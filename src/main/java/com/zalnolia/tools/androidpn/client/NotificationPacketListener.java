package com.zalnolia.tools.androidpn.client;

import android.content.Intent;

import com.zalnolia.tools.utils.Utils;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

/**
 * Hands each push notice the server sends to NotificationService, which shows it. Messages pass
 * too; their pubsub events were already stored and shown while MessageExtensionProvider read them.
 */
public class NotificationPacketListener implements PacketListener {

	private static final String logTag = LogUtil.makeLogTag(NotificationPacketListener.class);

	/** The broadcast NotificationService listens for; MessageExtensionProvider sends it as well. */
	public static final String ACTION_SHOW_NOTIFICATION = "com.zalnolia.tools.androidpn.client.SHOW_NOTIFICATION";

	private final XmppManager xmppManager;

	public NotificationPacketListener(XmppManager xmppManager) {
		this.xmppManager = xmppManager;
	}

	/**
	 * Every other packet, messages included, is ignored here.
	 */
	public void processPacket(Packet packet) {
		if (packet instanceof NotificationIQ) {
			NotificationIQ notice = (NotificationIQ) packet;
			Utils.LogD(logTag, "push notice: " + notice.get("title"));
			Intent intent = new Intent(ACTION_SHOW_NOTIFICATION);
			// NotificationReceiver reads these keys back, and all extras, uri included, go on to
			// NotificationDetailsActivity. A missing element gives a null extra.
			intent.putExtra("NOTIFICATION_TITLE", notice.get("title"));
			intent.putExtra("NOTIFICATION_MESSAGE", notice.get("message"));
			intent.putExtra("NOTIFICATION_URI", notice.get("uri"));
			// The receiver registered without a handler runs on the main thread, not on this
			// packet thread.
			xmppManager.getContext().sendBroadcast(intent);
		}
	}
}
