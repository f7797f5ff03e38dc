/*
 * Turns a service discovery items reply into a NodeIQ whose nodeList holds one Node per item
 * element. Each Node is tagged with the queried node as its parent, and all node ids are stored
 * without the node prefix.
 */
package com.zalnolia.tools.androidpn.client.iqs;

import com.zalnolia.tools.androidpn.client.Node;
import com.zalnolia.tools.utils.Utils;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class NodeIQProvider implements IQProvider{

	public NodeIQProvider(){
		
	}
	
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		 NodeIQ nodeiq = new NodeIQ();
		 String parentName = "";
		 // Starts from the current event rather than calling next, so the query start tag the
		 // parser sits on is handled and its node attribute sets parentName before any item is
		 // read.
		 int t = parser.getEventType();
		 while(true ) {
			if(t == XmlPullParser.START_TAG) {
				Utils.LogD("XMPP", "NodeIQProvider parser name...:" + parser.getName());
				if(NodeIQ.Item.equals(parser.getName())) {
					Node node = new Node();
					node.parent_id = parentName;
		    		for(int i=0;i<parser.getAttributeCount();i++){
		    			if(NodeIQ.Item_Name.equals(parser.getAttributeName(i)))
		    				node.node_name = parser.getAttributeValue(i) ;
		    			else if(NodeIQ.Item_NodeId.equals(parser.getAttributeName(i)))
		    				node.node_id = parser.getAttributeValue(i).replace("/home/ermp/ewp_pubsub/", "");
		    			
		    		}
		    		nodeiq.nodeList.add(node);
		    		
		    	}else if(NodeIQ.NAME.equals(parser.getName())) {
		    		for(int i=0;i<parser.getAttributeCount();i++){
		    			if(NodeIQ.Item_NodeId.equals(parser.getAttributeName(i)))
		    				parentName = parser.getAttributeValue(i).replace("/home/ermp/ewp_pubsub/", "");
		    		}
		    	}
			} else if(t==XmlPullParser.END_TAG){
				// Only the query end tag ends the loop; other end tags are passed over.
				if(NodeIQ.NAME.equals(parser.getName())) 
					break;
			}
			t = parser.next();
			
		}
		return nodeiq;
	}

}
