/*
 * Requests the list of the sender's pubsub subscriptions. The reply is parsed by
 * PubsubNodeIQProvider into a SubscriptionsIQ whose nodeList holds only subscribed nodes, with ids
 * stripped of the node prefix.
 */
package com.zalnolia.tools.androidpn.client.iqs;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

// 获取订阅关系
public class SubscriptionsIQ extends IQ {

	public List nodeList = new ArrayList();
	
	public SubscriptionsIQ() {
		
	}
	
	@Override
	public String getChildElementXML() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<pubsub xmlns='http://jabber.org/protocol/pubsub'> ");
		buffer.append("<subscriptions/> ");
		buffer.append("</pubsub> ");
		return buffer.toString();
	}

}
