/*
 * Builds a service discovery items query for one pubsub node and also carries the parsed reply,
 * with NodeIQProvider filling nodeList with the child nodes. The node constructor adds the node
 * prefix to relative names. The no-argument constructor leaves the path empty and is used for
 * parsed results.
 */
package com.zalnolia.tools.androidpn.client.iqs;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class NodeIQ extends IQ{
	public static final String NAME = "query";
	public static final String NAMESPACE = "http://jabber.org/protocol/disco#items";
	
	public static final String Item = "item";
	public static final String Item_Name = "name";
	public static final String Item_NodeId = "node";
	
	private String nodePath = "";
	
	public List nodeList = new ArrayList();
	
	public NodeIQ(){
		
	}
	
	public NodeIQ(String node){
		if(!node.startsWith("/home/ermp/ewp_pubsub/"))
			nodePath = "/home/ermp/ewp_pubsub/" + node;
		else
			nodePath = node;
		
	}
	
	@Override
	public String getChildElementXML() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<").append(NAME).append(" xmlns='").append(NAMESPACE).append("' node='").append(nodePath).append("'")
			.append(" >");
		// An empty placeholder item is sent inside the query.
		buffer.append("<item jid='' name='' node=''/>");
		
		buffer.append("</").append(NAME).append(">");
		return buffer.toString();
	}

}
