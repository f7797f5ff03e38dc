/*
 * Builds either a pubsub subscribe request, whose options form asks for delivery, or an
 * unsubscribe request, for one node and jid. The boolean-only constructor leaves node and jid
 * empty. PubsubNodeIQProvider returns that form to report which kind of reply arrived.
 */
package com.zalnolia.tools.androidpn.client.iqs;

import org.jivesoftware.smack.packet.IQ;

public class SubScribeNodeIQ extends IQ {

	private String nodePath = "";
	private String jid = "";
	public boolean isSubScribe = true;
	
	public SubScribeNodeIQ(String node,String jid,boolean isSubscribe) {
		
		// A relative node name gets the node prefix; one that already carries it is kept.
		if(!node.startsWith("/home/ermp/ewp_pubsub/"))
			nodePath = "/home/ermp/ewp_pubsub/" + node;
		else
			nodePath = node;
		this.jid = jid;
		this.isSubScribe = isSubscribe;
	}
	
	public SubScribeNodeIQ(boolean isSubscribe) {
		this.isSubScribe = isSubscribe;
	}
	

	@Override
	public String getChildElementXML() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<pubsub xmlns='http://jabber.org/protocol/pubsub'> ");
		if(isSubScribe) {
			buffer.append("<subscribe ");
			buffer.append("node = '").append(nodePath).append("' ");
			buffer.append("jid = '").append(jid).append("' /> ");
			buffer.append("<options> <x xmlns='jabber:x:data' type='submit'> ");
			buffer.append("<field var='FORM_TYPE' type='hidden'>  <value>http://jabber.org/protocol/pubsub#subscribe_options</value> </field> ");
			// On subscribe, delivery is always requested with the value 1.
			buffer.append("<field var='pubsub#deliver'>").append("<value>").append("1").append("</value>").append("</field> ");
			buffer.append("</x> </options> ");
		}else {
			buffer.append("<unsubscribe ");
			buffer.append("node='").append(nodePath).append("' ");
			buffer.append("jid='").append(jid).append("' /> ");
		}
		buffer.append("</pubsub>");
		return buffer.toString();
	}

}
