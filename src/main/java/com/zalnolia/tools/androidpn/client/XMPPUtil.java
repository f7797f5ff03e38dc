/*
 * Builds pubsub IQ requests, sends them over the shared XmppManager connection and passes results
 * back to Lua. Each request method takes the same steps. It builds the IQ, addresses it from
 * XmppManager.token to PUBSUBADDRESS and gives it a fresh UUID packet ID. It then registers a
 * listener filtered on that ID and sends the packet, leaving the reply to that listener.
 * setSubEnabled compares the wanted subscription states with the local subscription table and
 * picks subscribe, unsubscribe or an immediate callback. The request methods read
 * XmppManager.connection and token, so they rely on a completed login.
 */
package com.zalnolia.tools.androidpn.client;

import android.text.TextUtils;

import com.zalnolia.tools.androidpn.client.iqs.ItemIQ;
import com.zalnolia.tools.androidpn.client.iqs.NodeIQ;
import com.zalnolia.tools.androidpn.client.iqs.SubScribeNodeIQ;
import com.zalnolia.tools.androidpn.client.iqs.SubscriptionsIQ;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONArray;
import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaObject;

import unnamed.ItemsCallbackListener;
import unnamed.ItemsOfNodeListener;
import unnamed.NodeIQListener;
import unnamed.SubscribeNodeListener;
import unnamed.SubscriptionsListener;
import unnamed.UnsubscribeNodeListener;

public class XMPPUtil {
	public final static int ItemsMaxCount = 10;
	public final static String PUBSUBADDRESS = "pubsub.ermp";
	public final static String Node_PREFIX = "/home/ermp/ewp_pubsub/";
	public final static int OPTION_Fail = 0;
	public final static int OPTION_Success = 1;
	public final static String NAMESPACE_Pubsub = "http://jabber.org/protocol/pubsub";
	public final static String NAME_Pubsub = "pubsub";

	/**
	 * Converts a list of Item objects into a Lua array table through pushItems; skipped items
	 * leave gaps in the indexes there.
	 */
	public static LuaObject toLuaObject(final List ls) {
		return XMPPUtil.pushItems(ls);
	}

	public static void updateLastIndex(final String nodeID, final String lastIndex) {
		XMPPUtil.updateLastIndexInDb(nodeID, lastIndex);
	}

	/**
	 * 将item列表压入堆栈,并返回.
	 * */
	private static LuaObject pushItems(List ls) {

		// 获得item的LuaObject对象
		Component.LUASTATE.newTable();
		// The new table is pushed, wrapped as a LuaObject reference and popped, then pushed again
		// so the outer result table sits at the bottom of the stack for the whole loop.
		LuaObject item_luaObject = Component.LUASTATE.getLuaObject(-1);
		Component.LUASTATE.pop(1);
		item_luaObject.push();

		for (int i = 0; i < ls.size(); i++) {
			Item item = (Item) ls.get(i);
			// Items without an id are skipped, but the index still comes from the list position i,
			// so ids [a, empty, c] give keys 1 and 3 with a gap at 2.
			if (TextUtils.isEmpty(item.item_id)) continue;
			try {
				Component.LUASTATE.newTable();

				LuaObject objectChild = Component.LUASTATE.getLuaObject(-1);
				Component.LUASTATE.pop(1);

				// While fields are set the stack is outer, child, so each setTable(-3) after
				// pushing key and value writes child[key] = value and pops both.
				objectChild.push();
				Component.LUASTATE.pushObjectValue("title");
				// Null or empty fields become empty strings, so every child table has all five
				// keys.
				Component.LUASTATE.pushObjectValue(TextUtils.isEmpty(item.title) ? "" : item.title);
				Component.LUASTATE.setTable(-3);

				Component.LUASTATE.pushObjectValue("summary");
				Component.LUASTATE.pushObjectValue(TextUtils.isEmpty(item.summary) ? "" : item.summary);
				Component.LUASTATE.setTable(-3);

				Component.LUASTATE.pushObjectValue("item_type");
				Component.LUASTATE.pushObjectValue(TextUtils.isEmpty(item.type) ? "" : item.type);
				Component.LUASTATE.setTable(-3);

				Component.LUASTATE.pushObjectValue("content");
				Component.LUASTATE.pushObjectValue(TextUtils.isEmpty(item.content) ? "" : item.content);
				Component.LUASTATE.setTable(-3);

				Component.LUASTATE.pushObjectValue("time");
				Component.LUASTATE.pushObjectValue(TextUtils.isEmpty(item.time) ? "" : item.time);
				Component.LUASTATE.setTable(-3);

				// Pushing outer again gives outer, child, outer; after the index and child are
				// pushed, setTable(-3) stores outer[i + 1] = child, and pop(2) leaves only the
				// bottom outer table.
				item_luaObject.push();
				Component.LUASTATE.pushObjectValue(i + 1);
				Component.LUASTATE.pushObjectValue(objectChild);
				Component.LUASTATE.setTable(-3);
				Component.LUASTATE.pop(2);
			} catch (LuaException e) {
				Utils.printException(e);
			} catch (Exception e) {
				Utils.printException(e);
			}
		}
		// Pops the outer table pushed before the loop; the returned LuaObject still refers to it.
		Component.LUASTATE.pop(1);
		return item_luaObject;
	}

	private static void updateLastIndexInDb(final String nodeID, final String lastIndex) {
		String last = TextUtils.isEmpty(lastIndex) ? "" : lastIndex;

		// 先把所有的节点的last_index都置空.
		String sql = "UPDATE " + XMPPDB.TABLE_NODE + " SET last_index = ''" + " WHERE " + "last_index" + " != ''";

		// Clearing every node first leaves at most one row with a non-empty last_index, the node
		// given here.
		XMPPDB.xmppDB.exec(sql);

		// 再给指定节点赋上last_index的值
		StringBuffer buffer = new StringBuffer();
		// Both values go through escapeSql because they are spliced into the SQL as quoted
		// literals.
		buffer.append("UPDATE").append(" ").append(XMPPDB.TABLE_NODE).append(" ").append("SET").append(" ").append("last_index").append(" = ")
				.append("'").append(escapeSql(last)).append("'").append(" ").append("WHERE").append(" ").append("node_id").append(" = ").append("'")
				.append(escapeSql(nodeID)).append("'");
		XMPPDB.xmppDB.exec(buffer.toString());
	}

	/**
	 * 转义SQL字符串常量中的单引号.
	 */
	static String escapeSql(final String value) {
		// Doubling each quote keeps the value inside its literal, so O'Neil becomes O''Neil; null
		// passes through as null.
		return value == null ? null : value.replace("'", "''");
	}

	public static void callBack(final LuaObject object, final Object[] args) {
		try {
			// Null or non-function values are ignored, and Lua errors raised by the callback are
			// logged, not thrown to the caller.
			if ((object != null) && object.isFunction()) {
				object.call(args);
			}
		} catch (LuaException e) {
			Utils.printException(e);
		}
	}

	/**
	 * 获取刷新消息
	 * 
	 * @param nodeID
	 * @param lastIndex
	 * @param listener
	 */
	public static void getMoreMsg(final String nodeID, final String lastIndex, final LuaObject listener) {
		// Without both a node id and a paging marker nothing is sent; the listener is not checked
		// here.
		if (!TextUtils.isEmpty(nodeID) && !TextUtils.isEmpty(lastIndex)) {
			requestItemsOfNode(nodeID, lastIndex, listener);
		}
	}

	/**
	 * 获取最新消息
	 * 
	 * @param nodeID
	 * @param listener
	 */
	public static void getNewestMsg(final String nodeID, final LuaObject listener) {
		// Only a Lua function is accepted here; setSubEnabled calls requestItemsOfNode_Save
		// directly with a null listener.
		if (!TextUtils.isEmpty(nodeID) && (listener != null) && listener.isFunction()) {
			requestItemsOfNode_Save(nodeID, listener);
		}
	}

	public static String newRandomUUID() {
		String uuidRaw = UUID.randomUUID().toString();
		// The 36-character UUID text loses its four hyphens, giving 32 hex characters; it serves
		// as packet ID here and as the client resource in XmppManager.
		return uuidRaw.replaceAll("-", "");
	}

	/**
	 * 请求某个特定节点条目(分页)
	 * 
	 * @param nodeID
	 * @param lastIndex
	 * @param function
	 */
	public static void requestItemsOfNode(final String nodeID, final String lastIndex, final LuaObject function) {
		Utils.LogI("XMPP", "requestItemsOfNode :" + nodeID);
		// The two-argument ItemIQ carries lastIndex for paging, unlike the one-argument form in
		// requestItemsOfNode_Save.
		ItemIQ items = new ItemIQ(nodeID, lastIndex);

		items.setType(IQ.Type.GET);
		items.setFrom(XmppManager.token);
		items.setTo(PUBSUBADDRESS);
		items.setPacketID(newRandomUUID());

		// Matching on the random packet ID ties the listener to the reply to this one request.
		AndFilter filter = new AndFilter(new PacketIDFilter(items.getPacketID()), new PacketTypeFilter(Packet.class));

		ItemsCallbackListener myListener = new ItemsCallbackListener(function);
		// The listener is added before sending, so a quick reply cannot arrive while nothing
		// matches it.
		XmppManager.connection.addPacketListener(myListener, filter);

		Utils.LogI("XMPP", "requestItemsOfNode send packet :" + items.toXML());
		XmppManager.connection.sendPacket(items);
	}

	/***
	 * 请求某个节点下的所有消息
	 */
	public static void requestItemsOfNode_Save(final String nodeID, final LuaObject listener) {

		// The item table is emptied for every node, not only nodeID, before the full item list is
		// requested.
		Utils.LogI("XMPP", "requestItemsOfNode :" + nodeID);

		//清空数据库中的所有消息.
		XMPPDB.xmppDB.exec("DELETE FROM " + XMPPDB.TABLE_ITEM);

		ItemIQ items = new ItemIQ(nodeID);

		items.setType(IQ.Type.GET);
		items.setFrom(XmppManager.token);
		items.setTo(PUBSUBADDRESS);
		items.setPacketID(newRandomUUID());

		AndFilter filter = new AndFilter(new PacketIDFilter(items.getPacketID()), new PacketTypeFilter(Packet.class));

		ItemsOfNodeListener myListener = new ItemsOfNodeListener(listener, nodeID);
		XmppManager.connection.addPacketListener(myListener, filter);

		Utils.LogI("XMPP", "requestItemsOfNode send packet :" + items.toXML());
		XmppManager.connection.sendPacket(items);
	}

	/**
	 * 请求该节点的详细信息.
	 * 
	 * @param nodeID
	 */
	public static void requestNode(final String nodeID) {
		Utils.LogI("XMPP", "requestNode......" + nodeID);

		NodeIQ nodeIQ = new NodeIQ(nodeID);

		nodeIQ.setType(IQ.Type.GET);
		nodeIQ.setFrom(XmppManager.token);
		nodeIQ.setTo(PUBSUBADDRESS);
		nodeIQ.setPacketID(newRandomUUID());

		AndFilter filter = new AndFilter(new PacketIDFilter(nodeIQ.getPacketID()), new PacketTypeFilter(Packet.class));

		// No Lua callback here; syncNodes in XmppManager calls this for the root node and the user
		// node.
		NodeIQListener myListener = new NodeIQListener(nodeID);
		XmppManager.connection.addPacketListener(myListener, filter);

		Utils.LogI("XMPP", "requestNode send Packet is:" + nodeIQ.toXML());
		XmppManager.connection.sendPacket(nodeIQ);
	}

	/**
	 * 获取用户所有的订阅节点.
	 */
	public static void requestSubscriptions() {
		Utils.LogI("XMPP", "requestSubscriptions......");

		SubscriptionsIQ iq = new SubscriptionsIQ();

		iq.setType(IQ.Type.GET);
		iq.setFrom(XmppManager.token);
		iq.setTo(PUBSUBADDRESS);
		iq.setPacketID(newRandomUUID());

		AndFilter filter = new AndFilter(new PacketIDFilter(iq.getPacketID()), new PacketTypeFilter(Packet.class));

		SubscriptionsListener myListener = new SubscriptionsListener();
		XmppManager.connection.addPacketListener(myListener, filter);

		Utils.LogI("XMPP", "requestSubscriptions send Packet is:" + iq.toXML());
		XmppManager.connection.sendPacket(iq);
	}

	/**
	 * 取消对节点的订阅.
	 * 
	 * @param nodeID
	 */
	public static void requestUnsubscribeNode(final String nodeID, final LuaObject listener) {
		Utils.LogI("XMPP", "requestUnsubscribeNode......" + nodeID);
		// The subscriber is the token cut at its first slash, so u1@localhost/abc gives
		// u1@localhost; a token without a slash makes substring throw. The final false asks for
		// unsubscribe, where subscribeNode passes true.
		SubScribeNodeIQ iq = new SubScribeNodeIQ(nodeID, XmppManager.token.substring(0, XmppManager.token.indexOf("/")), false);

		iq.setType(IQ.Type.SET);
		iq.setFrom(XmppManager.token);
		iq.setTo(PUBSUBADDRESS);
		iq.setPacketID(newRandomUUID());

		AndFilter filter = new AndFilter(new PacketIDFilter(iq.getPacketID()), new PacketTypeFilter(Packet.class));

		UnsubscribeNodeListener myListener = new UnsubscribeNodeListener(nodeID, listener);
		XmppManager.connection.addPacketListener(myListener, filter);

		Utils.LogI("XMPP", "requestUnsubscribeNode send Packet is:" + iq.toXML());
		XmppManager.connection.sendPacket(iq);
	}

	public static void setSubEnabled(final HashMap subs, final LuaObject callback) {
		// Nothing happens before login, while token is still empty, or for a null map.
		if (TextUtils.isEmpty(XmppManager.token)) return;
		if (subs == null) return;
		// Keys are node ids and values the wanted state as numeric text, 0 for off and 1 for on;
		// other numbers match neither branch and are ignored.
		Iterator iter = subs.keySet().iterator();
		while (iter.hasNext()) {
			try {
				String nodeid = (String) iter.next();
				nodeid = nodeid.trim();
				String temp = (String) subs.get(nodeid);
				// Parsing as float accepts forms such as 1.0; non-numeric text throws, and the
				// catch below skips only that entry.
				float bool = Float.valueOf(temp.trim());
				// A row for the current user and this node means the node is already subscribed
				// locally.
				JSONArray tempArray = XMPPDB.xmppDB.find("select * from " + XMPPDB.TABLE_Subscriptions + " where uid = '" + escapeSql(NotificationService.UserId)
						+ "' AND node_id = '" + escapeSql(nodeid) + "'");
				// 先尝试取消订阅
				if (bool == 0) {
					// Unsubscribe is sent only when a local row exists; otherwise success is
					// reported at once with the node id and OPTION_Success.
					if (tempArray.length() > 0) {
						// 取消订阅
						XMPPUtil.requestUnsubscribeNode(nodeid, callback);
					} else {
						// 回调,取消成功
						callBack(callback, new Object[] { nodeid, XMPPUtil.OPTION_Success });
					}
				} else if (bool == 1) {
					// Subscribe is sent only without a local row; an existing subscription is
					// confirmed at once and its items are fetched again with no listener.
					if (tempArray.length() < 1) {
						// 订阅
						XMPPUtil.subscribeNode(nodeid, callback);
					} else {
						// 回调,成功
						callBack(callback, new Object[] { nodeid, XMPPUtil.OPTION_Success });
						requestItemsOfNode_Save(nodeid, null);

					}
				}
			} catch (Exception e) {
				// Errors are caught per entry, so the remaining nodes are still processed.
				Utils.printException(e);
			}
		}

	}

	/**
	 * 订阅节点.
	 * 
	 * @param nodeID
	 * @param listener
	 */
	public static void subscribeNode(final String nodeID, final LuaObject listener) {

		Utils.LogI("XMPP", "subscribeNode ..." + nodeID);
		SubScribeNodeIQ iq = new SubScribeNodeIQ(nodeID, XmppManager.token.substring(0, XmppManager.token.indexOf("/")), true);

		iq.setType(IQ.Type.SET);
		iq.setFrom(XmppManager.token);
		iq.setTo(PUBSUBADDRESS);
		iq.setPacketID(newRandomUUID());

		AndFilter filter = new AndFilter(new PacketIDFilter(iq.getPacketID()), new PacketTypeFilter(Packet.class));

		SubscribeNodeListener myListener = new SubscribeNodeListener(nodeID, listener);
		XmppManager.connection.addPacketListener(myListener, filter);

		Utils.LogI("XMPP", "subscribeNode send Packet :" + iq.toXML());
		XmppManager.connection.sendPacket(iq);

	}
}
