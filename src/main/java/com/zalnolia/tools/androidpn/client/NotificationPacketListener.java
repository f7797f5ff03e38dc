package com.zalnolia.tools.androidpn.client;

import android.content.Intent;

import com.zalnolia.tools.utils.Utils;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * Receives the notification IQs and messages of the logged-in connection. A notification is
 * broadcast as SHOW_NOTIFICATION; a pubsub event message was already stored and broadcast by
 * MessageExtensionProvider while it was parsed.
 */
public class NotificationPacketListener implements PacketListener {

	private static final String logTag = LogUtil.makeLogTag(NotificationPacketListener.class);

	public static final String ACTION_SHOW_NOTIFICATION = "com.zalnolia.tools.androidpn.client.SHOW_NOTIFICATION";

	private final XmppManager xmppManager;

	public NotificationPacketListener(XmppManager xmppManager) {
		this.xmppManager = xmppManager;
	}

	public void processPacket(Packet packet) {
		Utils.LogD(logTag, "NotificationPacketListener.processPacket()...");
		Utils.LogD(logTag, "packet.toXML()=" + packet.toXML());

		if (packet instanceof NotificationIQ) {
			NotificationIQ notification = (NotificationIQ) packet;
			if (notification.getChildElementXML().contains("androidpn:iq:notification")) {
				Intent intent = new Intent(ACTION_SHOW_NOTIFICATION);
				intent.putExtra("NOTIFICATION_ID", notification.getId());
				intent.putExtra("NOTIFICATION_API_KEY", notification.getApiKey());
				intent.putExtra("NOTIFICATION_TITLE", notification.getTitle());
				intent.putExtra("NOTIFICATION_MESSAGE", notification.getMessage());
				intent.putExtra("NOTIFICATION_URI", notification.getUri());
				xmppManager.getContext().sendBroadcast(intent);
			}
		} else if (packet instanceof Message) {
			Utils.LogD(logTag, "message from " + packet.getFrom());
		}
	}
}
