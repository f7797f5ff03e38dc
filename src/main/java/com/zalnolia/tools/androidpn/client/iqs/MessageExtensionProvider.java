/*
 * Parses an incoming pubsub event into a MessageExtension and, as part of parsing, passes it on to
 * the app. A notification broadcast goes out first. The item is then written to the local item
 * table, inserted when its id is new and updated otherwise. Node ids are stored and broadcast
 * without the node prefix, and parsing ends only at the event end tag.
 */
package com.zalnolia.tools.androidpn.client.iqs;

import android.content.Intent;
import android.text.TextUtils;

import com.zalnolia.tools.androidpn.client.XMPPDB;
import com.zalnolia.tools.utils.Utils;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class MessageExtensionProvider implements PacketExtensionProvider {

	public MessageExtensionProvider() {
		super();
	}
	
	// Doubles single quotes so a value cannot break out of its SQL string literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Runs a SELECT by item id first; an empty result from find means the id is absent, so an
	 * INSERT follows, otherwise an UPDATE rewrites every other column. Each value passes through
	 * escapeSql, so a title like it's becomes it''s inside the literal.
	 */
	private void saveItem(MessageExtension item) {
		
		// The broadcast is sent before the database write, so it also goes out for an item that
		// already exists.
		showNotification(item);
		StringBuffer buffer = new StringBuffer();
		// check data exists. 如果已经存在该item，则更新否则插入
		buffer.append("SELECT ").append("item_id").append(" FROM ").append(XMPPDB.TABLE_ITEM)
				.append(" WHERE ").append("item_id").append(" = ")
				.append("'").append(escapeSql(item.getItem_id())).append("' ");
				
		// After this check the buffer is cleared and reused for the write statement.
		if (XMPPDB.xmppDB.find(buffer.toString()).length() <1) {
			buffer.delete(0, buffer.length());

			// The item's updated value is stored in the time column.
			buffer.append("INSERT INTO ").append(XMPPDB.TABLE_ITEM).append(" (")
					.append("item_id").append(" ,")
					.append("node_id").append(" ,")
					.append("title").append(" ,")
					.append("time").append(" ,")
					.append("content").append(" ,")
					.append("type").append(" ,")
					.append("summary").append(") VALUES ")
					.append("(")
					.append("'").append(escapeSql(item.getItem_id())).append("' ,")
					.append("'").append(escapeSql(item.getNode_id())).append("' ,")
					.append("'").append(escapeSql(item.getTitle())).append("' ,")
					.append("'").append(escapeSql(item.getUpdated())).append("' ,")
					.append("'").append(escapeSql(item.getContent())).append("' ,")
					.append("'").append(escapeSql(item.getType())).append("' ,")
					.append("'").append(escapeSql(item.getSummary())).append("'")
					.append(")");
	
			XMPPDB.xmppDB.exec(buffer.toString());

		} else {
			buffer.delete(0, buffer.length());
			
			// item_id serves only as the WHERE key and is not rewritten.
			buffer.append("UPDATE ").append(XMPPDB.TABLE_ITEM).append(" SET ")
				.append("node_id").append(" = '").append(escapeSql(item.getNode_id())).append("' ,")
				.append("title").append(" = '").append(escapeSql(item.getTitle())).append("' ,")
				.append("time").append(" = '").append(escapeSql(item.getUpdated())).append("' ,")
				.append("content").append(" = '").append(escapeSql(item.getContent())).append("' ,")
				.append("type").append(" = '").append(escapeSql(item.getType())).append("' ,")
				.append("summary").append(" = '").append(escapeSql(item.getSummary())).append("'")
			.append(" WHERE ").append("item_id").append(" = ").append("'").append(escapeSql(item.getItem_id())).append("'");
			
			XMPPDB.xmppDB.exec(buffer.toString());
		}
	}
    /**
     * Puts the item id, node id, title and summary into extras under a custom action. The intent
     * names no target component, so it reaches whatever receivers are registered for that action.
     */
    private void showNotification(MessageExtension item) {
        
        // Send notification broadcast
        Intent intent = new Intent("com.zalnolia.tools.androidpn.client.SHOW_NOTIFICATION");
        intent.putExtra("NOTIFICATION_ID", item.getItem_id());
        intent.putExtra("NODE_ID", item.getNode_id());
        intent.putExtra("NOTIFICATION_TITLE", item.getTitle());
        intent.putExtra(
                "NOTIFICATION_MESSAGE",
                item.getSummary());
        // Sent through the context returned by Utils.getActivity().
        Utils.getActivity().sendBroadcast(intent);
       
    }
	/**
	 * Reads until the event end tag, so all fields of one event go into a single item; a later
	 * repeated element overwrites an earlier one.
	 */
	public PacketExtension parseExtension(XmlPullParser parser)
			throws Exception {
		MessageExtension item = new MessageExtension();
		
		
		while (true) {
			// The loop advances before inspecting, so the tag the parser sits on at entry is not
			// handled itself.
			int t = parser.next();
			if (t == XmlPullParser.START_TAG) {
				
				Utils.LogD("XMPP", "~~~~~~~~~~~~~~~~~~~~~~~parseExtension parser name...:" + parser.getName());
				// Element names are compared case-insensitively. The node value has the node
				// prefix stripped, so "/home/ermp/ewp_pubsub/news" is stored as "news"; an empty
				// value skips the replace.
				if("items".equalsIgnoreCase(parser.getName())){
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						if("node".equals(parser.getAttributeName(i))){
							item.setNode_id(parser.getAttributeValue(i));
							if(!TextUtils.isEmpty(item.getNode_id()))
								item.setNode_id(item.getNode_id().replace("/home/ermp/ewp_pubsub/", ""));
							Utils.LogD("XMPP", "~~~node : " + item.getNode_id());
						}
					}
				}else if("item".equalsIgnoreCase(parser.getName())){
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						if("id".equals(parser.getAttributeName(i))){
							item.setItem_id(parser.getAttributeValue(i));
							Utils.LogD("XMPP", "~~~item : " + item.getItem_id());
						}
					}
				}else if("title".equalsIgnoreCase(parser.getName())){
					// nextText reads the element's text and leaves the parser on its end tag, so
					// the next loop step moves past it.
					item.setTitle(parser.nextText());
					Utils.LogD("XMPP", "~~~title : " + item.getTitle());
				}else if("summary".equalsIgnoreCase(parser.getName())){
					item.setSummary(parser.nextText());
					Utils.LogD("XMPP", "~~~summary : " + item.getSummary());
				}else if("type".equalsIgnoreCase(parser.getName())){
					item.setType(parser.nextText());
					Utils.LogD("XMPP", "~~~type : " + item.getType());
				}else if("updated".equalsIgnoreCase(parser.getName())){
					item.setUpdated(parser.nextText());
					Utils.LogD("XMPP", "~~~updated : " + item.getUpdated());
				}else if("content".equalsIgnoreCase(parser.getName())){
					item.setContent(parser.nextText());
					Utils.LogD("XMPP", "~~~content : " + item.getContent());
				}
				
				
			} else if (t == XmlPullParser.END_TAG) {
				// Only the event end tag stops the loop (the message end tag is Smack's); the item is
				// saved as a side effect of parsing.
				if ("event".equalsIgnoreCase(parser.getName())){
	    			saveItem(item);
	    			return item;
				}
			}
		}

	}
}
