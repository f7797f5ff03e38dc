package com.zalnolia.tools.androidpn.client;

import org.jivesoftware.smack.packet.IQ;

/**
 * The androidpn notification the push server sends as an IQ set.
 */
public class NotificationIQ extends IQ {

	private String id;

	private String apiKey;

	private String title;

	private String message;

	private String uri;

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<notification xmlns=\"androidpn:iq:notification\">");
		append(buf, "id", id);
		append(buf, "apiKey", apiKey);
		append(buf, "title", title);
		append(buf, "message", message);
		append(buf, "uri", uri);
		buf.append("</notification>");
		return buf.toString();
	}

	private static void append(StringBuilder buf, String name, String value) {
		if (value != null) {
			buf.append("<").append(name).append(">").append(value).append("</").append(name).append(">");
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}
}
