/*
 * Holds one pubsub event notification: one node id, one item id, and the entry fields title,
 * summary, type, updated and content. MessageExtensionProvider fills it through the setters while
 * parsing an incoming event. toXML writes the same fields back in the event namespace as a single
 * item. Every field starts as an empty string, so unset fields serialize as empty elements rather
 * than the text null.
 */
package com.zalnolia.tools.androidpn.client.iqs;

import org.jivesoftware.smack.packet.PacketExtension;

public class MessageExtension implements PacketExtension {

	public static final String Element = "event";
	public static final String NameSpace="http://jabber.org/protocol/pubsub#event";

	private String itemId = "";
	private String nodeId = "";
	private String title = "";
	private String summary = "";
	private String type = "";
	private String updated = "";
	private String content = "";
	
	
	/**
	 * Static counterpart of getElementName, usable without an instance.
	 */
	public static String getElement() {
		return Element;
	}

	public String getContent() {
		return content;
	}

	public String getElementName() {
		return Element;
	}


	public String getItem_id() {
		return itemId;
	}


	public String getNamespace() {
		return NameSpace;
	}

	/**
	 * When filled by MessageExtensionProvider, this id has the node prefix already removed.
	 */
	public String getNode_id() {
		return nodeId;
	}

	public String getSummary() {
		return summary;
	}


	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public String getUpdated() {
		return updated;
	}
	
	public void setContent(String content) {
		this.content = content;
	}

	public void setItem_id(String id) {
		this.itemId = id;
	}


	public void setNode_id(String nodeId) {
		this.nodeId = nodeId;
	}



	public void setSummary(String summary) {
		this.summary = summary;
	}


	public void setTitle(String title) {
		this.title = title;
	}


	public void setType(String type) {
		this.type = type;
	}

	public void setUpdated(String updated) {
		this.updated = updated;
	}

	/**
	 * Nests item inside items inside the event element, with the five entry fields always in the
	 * same order.
	 */
	public String toXML(){
		
		StringBuffer buffer = new StringBuffer();
		buffer.append("<").append(Element).append(" xmlns='").append(NameSpace).append("'> ");
		buffer.append("<items node='").append(getNode_id()).append("'> ");
		buffer.append("<item id='").append(getItem_id()).append("'> ");
		buffer.append("<entry> ");
		buffer.append("<title>").append(getTitle()).append("</title> ");
		buffer.append("<summary>").append(getSummary()).append("</summary> ");
		buffer.append("<type>").append(getType()).append("</type> ");
		buffer.append("<updated>").append(getUpdated()).append("</updated> ");
		buffer.append("<content>").append(getContent()).append("</content> ");
		buffer.append("</entry>");
		buffer.append("</item>");
		buffer.append("</items>");
		buffer.append("</").append(Element).append(">");
		return buffer.toString();
	}

}
