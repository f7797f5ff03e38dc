package com.zalnolia.tools.androidpn.client;

/**
 * One pubsub node, a row of XMPPDB.TABLE_NODE; node_id is relative to XMPPUtil.Node_PREFIX.
 */
public class Node {
	/**
	 * Without Node_PREFIX; prepend it to get the full pubsub node id.
	 */
	public String node_id;
	public String node_name;
	public String parent_id;
	/** "collection" for a node that holds further nodes */
	public String type;
	public String last_index;
}
