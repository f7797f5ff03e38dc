/*
 * Parses several kinds of pubsub reply in one loop and picks the result type from the elements it
 * meets. A subscriptions element yields a SubscriptionsIQ listing subscribed nodes, and a lone
 * subscription element yields a subscribe result. An items element yields an ItemIQ filled with
 * Item objects and paging data, and an otherwise empty pubsub element yields
 * SubScribeNodeIQ(false). Parsing stops at the pubsub end tag, and tag names are matched
 * case-sensitively.
 */
package com.zalnolia.tools.androidpn.client.iqs;

import android.text.TextUtils;

import com.zalnolia.tools.androidpn.client.Item;
import com.zalnolia.tools.androidpn.client.Node;
import com.zalnolia.tools.utils.Utils;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class PubsubNodeIQProvider implements IQProvider {

	public PubsubNodeIQProvider(){
		
		
		
	}
	
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		 
		// Set as soon as a subscriptions element appears; that result then takes precedence over
		// every other one at the pubsub end tag.
		IQ iq = null;
		SubscriptionsIQ subscriptionsIQ = null;
		SubScribeNodeIQ subscribeNodeIQ = null;
		ItemIQ itemIQ = null;
		Item currentItem = null;
		while (true) {
			// Advancing first means the pubsub start tag the parser sits on is skipped.
			int t = parser.next();
			if (t == XmlPullParser.START_TAG) {
				if ("subscriptions".equals(parser.getName())) {
					Utils.LogD("XMPP", "^^^订阅关系^^^^");
					subscriptionsIQ = new SubscriptionsIQ();
					iq = subscriptionsIQ;
				}else if ("subscription".equals(parser.getName())) {
					// 订阅关系和订阅节点的返回node结构不同，需要区分
					if (subscriptionsIQ != null) {
						String subscription = "";
						String nodeId = "";
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							if ("node".equals(parser.getAttributeName(i))) {
								nodeId = parser.getAttributeValue(i);
								Utils.LogD("XMPP", "^^^node : " +nodeId);
							} else if ("subscription".equals(parser.getAttributeName(i))) {
								subscription = parser.getAttributeValue(i);
								Utils.LogD("XMPP", "^^^subscription : " +subscription);
							} else if ("jid".equals(parser.getAttributeName(i))) {
								Utils.LogD("XMPP", "^^^jid : " +parser.getAttributeValue(i));
							}
						}
						if (!TextUtils.isEmpty(nodeId)
								&& !TextUtils.isEmpty(subscription)) {

							// Only entries in the subscribed state are kept. For example, a
							// pending entry is dropped, while node '/home/ermp/ewp_pubsub/news'
							// marked subscribed adds a Node with id "news".
							if ("subscribed".equals(subscription)) {
								Node node = new Node();
								node.node_id = nodeId.replace("/home/ermp/ewp_pubsub/","");
								subscriptionsIQ.nodeList.add(node);
							}
						}

					}else {
						Utils.LogD("XMPP", "^^^订阅节点^^^^");
						subscribeNodeIQ = new SubScribeNodeIQ(true);
						
					}
				}else if("items".equals(parser.getName())) {
					Utils.LogD("XMPP", "^^^获取发布项^^^^");
					itemIQ = new ItemIQ();
				}else if("item".equals(parser.getName())) {
					  // Each item start tag opens a fresh Item, and the field elements up to its
					  // end tag write into it.
					  currentItem = new Item();
		    		for(int i=0;i<parser.getAttributeCount();i++){
		    			if(ItemIQ.Item_Id.equals(parser.getAttributeName(i))) {
		    				currentItem.item_id = parser.getAttributeValue(i);
		    				Utils.LogD("XMPP", "^^^item id : " + currentItem.item_id);
		    			}
		    		}
		    	
				}else if(ItemIQ.Item_Type.equals(parser.getName())) {
					currentItem.type = parser.nextText();
					Utils.LogD("XMPP", "^^^item type : " + currentItem.type);
				}else if(ItemIQ.Item_Content.equals(parser.getName())) {
					currentItem.content = parser.nextText();
					Utils.LogD("XMPP", "^^^item content : " + currentItem.content);
				}else if(ItemIQ.Item_Title.equals(parser.getName())) {
					currentItem.title = parser.nextText();
					Utils.LogD("XMPP", "^^^item title : " + currentItem.title);
				}else if(ItemIQ.Item_Summary.equals(parser.getName())) {
					currentItem.summary = parser.nextText();
					Utils.LogD("XMPP", "^^^item summary : " + currentItem.summary);
				}else if(ItemIQ.Item_Published.equals(parser.getName())) {
					currentItem.published = parser.nextText();
					Utils.LogD("XMPP", "^^^item published : " + currentItem.published);
				}else if(ItemIQ.Item_Updated.equals(parser.getName())) {
					currentItem.updated = parser.nextText();
					Utils.LogD("XMPP", "^^^item updated : " + currentItem.updated);
				}else if("last".equals(parser.getName())) {
					itemIQ.last_ = parser.nextText();
					Utils.LogD("XMPP", "^^^^^^ last : " + itemIQ.last_);
				}else if("count".equals(parser.getName())) {
					itemIQ.count_ = parser.nextText();
					Utils.LogD("XMPP", "^^^^^^ count : " + itemIQ.count_);
				}

			}else if (t == XmlPullParser.END_TAG) {
				if("item".equals(parser.getName())) {
					if(currentItem!=null) {
						// time takes updated when it is non-empty and falls back to published; for
						// example, an empty updated with a set published gives the published
						// value.
						if(!TextUtils.isEmpty(currentItem.updated))
								currentItem.time = currentItem.updated;
							else 
								currentItem.time = currentItem.published;
						itemIQ.itemList.add(currentItem);
					}
				}else if ("pubsub".equals(parser.getName())) {
					 // When no subscriptions element was seen, a subscribe result is returned
					 // first, then the item list, then SubScribeNodeIQ(false).
					 if(iq==null) {
						 if(subscribeNodeIQ!=null)
							 iq = subscribeNodeIQ;
						 else if(itemIQ!=null)
							 iq = itemIQ;
						 else 
							 iq = new SubScribeNodeIQ(false);
					 }
					 return iq;
				}
			}
		}

	}

}
