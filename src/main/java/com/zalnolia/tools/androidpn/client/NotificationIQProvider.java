package com.zalnolia.tools.androidpn.client;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a push notice: the text of each child element of notification, by the element's name.
 */
public class NotificationIQProvider implements IQProvider {

	public IQ parseIQ(XmlPullParser parser) throws Exception {
		NotificationIQ iq = new NotificationIQ();
		int depth = parser.getDepth();
		int event = parser.next();
		// Loops until the end tag at the starting depth, which closes notification. nextText
		// consumes each child's own end tag.
		while (event != XmlPullParser.END_TAG || parser.getDepth() > depth) {
			if (event == XmlPullParser.START_TAG) {
				iq.fields.put(parser.getName(), parser.nextText());
			}
			event = parser.next();
		}
		return iq;
	}
}
