package com.zalnolia.tools.androidpn.client;

/**
 * One published item of a pubsub node, as parsed from an items reply; time is updated, else
 * published.
 */
public class Item {
	public String item_id;
	public String node_id;
	public String title;
	public String summary;
	public String type;
	public String content;
	/**
	 * Set from updated when the reply had one, else published; both raw values stay in their own
	 * fields.
	 */
	public String time;
	public String published;
	public String updated;
}
