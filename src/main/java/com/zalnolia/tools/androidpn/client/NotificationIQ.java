package com.zalnolia.tools.androidpn.client;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * A push notice: the IQ set in the namespace androidpn:iq:notification, whose child elements
 * (title, message, uri and others) are kept by name.
 */
public class NotificationIQ extends IQ {

	/**
	 * LinkedHashMap keeps elements in the order they were read, so the XML is written back in that
	 * order. A repeated name keeps its first position and its last text.
	 */
	final Map<String, String> fields = new LinkedHashMap<String, String>();

	public String get(String name) {
		return fields.get(name);
	}

	@Override
	public String getChildElementXML() {
		StringBuilder xml = new StringBuilder("<notification xmlns=\"androidpn:iq:notification\">");
		for (Map.Entry<String, String> field : fields.entrySet()) {
			xml.append('<').append(field.getKey()).append('>').append(StringUtils.escapeForXML(field.getValue()))
					.append("</").append(field.getKey()).append('>');
		}
		return xml.append("</notification>").toString();
	}
}
