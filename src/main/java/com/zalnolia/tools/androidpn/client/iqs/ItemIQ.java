/*
 * Builds a pubsub request for the published items of one node, paged ten at a time with result set
 * management. It also serves as the result object that PubsubNodeIQProvider fills with items, the
 * last id and the count. Passing a previous reply's last_ back in asks for the page after it.
 */
package com.zalnolia.tools.androidpn.client.iqs;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class ItemIQ extends IQ{
	
	public static final String Items = "items";
	public static final String Item = "item";
	public static final String Item_Id = "id";
	public static final String Item_Title = "title";
	public static final String Item_Summary = "summary";
	public static final String Item_Type = "type";
	public static final String Item_Time = "time";
	public static final String Item_Updated = "updated";
	public static final String Item_Published = "published";
	public static final String Item_Content = "content";
	private String nodePath = "";
	/**
	 * Id of the last item on the previous page; empty means start from the first page.
	 */
	public String last_ = "";
	/**
	 * Total item count from the server's reply; stays null until a reply is parsed into this
	 * object.
	 */
	public String count_ ;
	public List itemList = new ArrayList();
	
	public ItemIQ(){}
	
	public ItemIQ(String path){
		// A relative path gets the node prefix, so "news" becomes "/home/ermp/ewp_pubsub/news"; a
		// path that already carries the prefix is kept as is.
		if(!path.startsWith("/home/ermp/ewp_pubsub/"))
        	nodePath = "/home/ermp/ewp_pubsub/" + path;
        else
        	nodePath = path;
	        
	}
	public ItemIQ(String path,String last){
		if(!path.startsWith("/home/ermp/ewp_pubsub/"))
        	nodePath = "/home/ermp/ewp_pubsub/" + path;
        else
        	nodePath = path;
	    
	    this.last_ = last;
	}
	
	@Override
	public String getChildElementXML() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<pubsub xmlns='http://jabber.org/protocol/pubsub'> ");
		buffer.append("<items node='").append(nodePath).append("'/> ");
		
		int max=10;
		
		buffer.append("<set xmlns='http://jabber.org/protocol/rsm'>");
		buffer.append("<max>").append(max).append("</max>");
		 // Leaving out after when last_ is empty requests the first page.
		 if(!TextUtils.isEmpty(last_)) buffer.append("<after>").append(last_).append("</after>");
	    buffer.append("</set>");
		buffer.append("</pubsub> ");
	
		return buffer.toString();
	}

}
