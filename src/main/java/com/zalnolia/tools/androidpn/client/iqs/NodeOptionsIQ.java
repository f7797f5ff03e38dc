/*
 * Builds a pubsub options request for one node, submitting a subscription options form with a
 * single pubsub#deliver field. The deliver integer is written as given, for example 1 or 0.
 */
package com.zalnolia.tools.androidpn.client.iqs;

import com.zalnolia.tools.androidpn.client.XmppManager;

import org.jivesoftware.smack.packet.IQ;

public class NodeOptionsIQ extends IQ {

	private String nodeId;
	private String name;
	private int deliver;
	
	public NodeOptionsIQ(String jid,String nodeId,int deliver) {
		this.name = jid;
		this.nodeId = nodeId;
		this.deliver = deliver;
	}

	@Override
	public String getChildElementXML() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<pubsub xmlns='http://jabber.org/protocol/pubsub'> ");
		// The jid attribute comes from XmppManager.token. nodeId is written without the node
		// prefix that the other request types in this package add.
		buffer.append("<options node='").append(nodeId).append("' jid='").append(XmppManager.token).append("'>");
		buffer.append("<x xmlns='jabber:x:data' type='submit'> ");
		buffer.append("<field var='FORM_TYPE' type='hidden'>  <value>http://jabber.org/protocol/pubsub#subscribe_options</value> </field> ");
		buffer.append("<field var='pubsub#deliver'>").append("<value>").append(deliver).append("</value>").append("</field> ");
		buffer.append("</x> ");
		buffer.append("</options> ");
		buffer.append("</pubsub>");
		return buffer.toString();
	}

}
