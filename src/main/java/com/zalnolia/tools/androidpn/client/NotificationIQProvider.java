package com.zalnolia.tools.androidpn.client;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses the androidpn notification IQ, registered for ("notification", "androidpn:iq:notification").
 */
public class NotificationIQProvider implements IQProvider {

	public IQ parseIQ(XmlPullParser parser) throws Exception {
		NotificationIQ notification = new NotificationIQ();
		while (true) {
			int t = parser.next();
			if (t == XmlPullParser.START_TAG) {
				if ("id".equals(parser.getName())) {
					notification.setId(parser.nextText());
				} else if ("apiKey".equals(parser.getName())) {
					notification.setApiKey(parser.nextText());
				} else if ("title".equals(parser.getName())) {
					notification.setTitle(parser.nextText());
				} else if ("message".equals(parser.getName())) {
					notification.setMessage(parser.nextText());
				} else if ("uri".equals(parser.getName())) {
					notification.setUri(parser.nextText());
				}
			} else if (t == XmlPullParser.END_TAG && "notification".equals(parser.getName())) {
				return notification;
			}
		}
	}
}
