/*
 * Stores the items of one node, returned in an ItemIQ reply, in the local item table and reports
 * the outcome to an optional Lua callback. For each item with a non-empty id it checks whether
 * that id is already stored. New items are inserted after the table is trimmed to 100 rows; known
 * items are updated in place. After the loop the node's last index is saved and the callback
 * receives 1, while an error reply gives 0 instead.
 */
package unnamed;

import android.text.TextUtils;

import com.zalnolia.tools.androidpn.client.Item;
import com.zalnolia.tools.androidpn.client.XMPPDB;
import com.zalnolia.tools.androidpn.client.XMPPUtil;
import com.zalnolia.tools.androidpn.client.iqs.ItemIQ;
import com.zalnolia.tools.utils.Utils;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONArray;
import org.keplerproject.luajava.LuaObject;

public class ItemsOfNodeListener implements PacketListener
{
	private final LuaObject callback;
	/**
	 * Node the items belong to; it is written into node_id of every inserted or updated row and is
	 * the key for saving the last index.
	 */
	private final String nodeId;
	
	public ItemsOfNodeListener(LuaObject callback, String nodeId)

	{
		this.callback = callback;
		this.nodeId = nodeId;
	}
	
	// Doubles single quotes so values can be embedded in SQL string literals
	private static String escapeSql(Object value)
	{
		// Example: O'Brien becomes O''Brien. A null value stays null, and StringBuffer.append then
		// writes the text null between the quotes.
		return value == null ? null : value.toString().replace("'", "''");
	}
	
	@Override
	public void processPacket(Packet packet)
	{
		Utils.LogI("XMPP", "requestItemsOfNode reback packet = " + packet.toXML());
		if(packet instanceof ItemIQ)
		{
			try
			{
				ItemIQ itemIQ = (ItemIQ)packet;
				if(itemIQ.getType() == IQ.Type.ERROR)
				{
					if (!(itemIQ.getError().toString().contains( "409" )))
					{
			    	        Utils.printOutToConsole("Unknown error while requestItemsOfNode:" + itemIQ.getError().getCondition()); 
					}
					// The callback is optional: it is only called when it is set and is a Lua
					// function, and the same check guards the success report.
					if(callback != null && callback.isFunction())
					{
						// 0 signals failure to Lua for every error, including errors containing
						// 409 that were not printed.
						callback.call(new Object[] { 0 });
					}
					
				}
				else
					if(itemIQ.getType() == IQ.Type.RESULT)
					{
						StringBuffer sql_sb = new StringBuffer();
						// Items are handled in list order. A failing statement jumps to the catch,
						// skipping the remaining items, the last-index update and the success
						// callback.
						for (int i =  0 ; i < itemIQ.itemList.size(); i++)
						{
							Item item = (Item)itemIQ.itemList.get(i);
							// Items with a null or empty id are skipped, since the id is the key
							// for both the lookup and the update.
							if(TextUtils.isEmpty(item.item_id)){
								continue;
							}
							
							
							// One buffer is reused; every statement below starts by clearing it,
							// which keeps its capacity.
							sql_sb.delete(0, sql_sb.length());
							sql_sb.append("SELECT ").append("item_id").append(" FROM ")
										.append(XMPPDB.TABLE_ITEM)
										.append(" WHERE ").append("item_id").append(" = '")
										.append(escapeSql(item.item_id)).append("' ");
							
							// find returns the matching rows as a JSONArray; an empty array means
							// the id is new and takes the insert path.
							if (XMPPDB.xmppDB.find(sql_sb.toString()).length() < 1)
							{
								// Keep at most 100 items: drop the oldest one when the table is full
								sql_sb.delete(0, sql_sb.length());
								sql_sb.append("SELECT count(*) FROM " + XMPPDB.TABLE_ITEM);
								JSONArray count_jsa = XMPPDB.xmppDB.find(sql_sb.toString());
								// The count comes back as a string column named count(*) and is
								// parsed below; if no row returns, no trimming happens.
								if (count_jsa.length() > 0)
								{
									String count = count_jsa.getJSONObject(0).getString("count(*)");
									Utils.printOutToConsole("items count:" + count);
									// Example: with 100 rows stored, the oldest row is deleted
									// before the insert, leaving 100 again; at 99 nothing is
									// deleted. Only one row is removed per new item, so a table
									// above 100 keeps its size.
									if (Integer.parseInt(count) >= 100)
									{
										sql_sb.delete(0, sql_sb.length());
										// Oldest means first when the stored time values are
										// sorted ascending; LIMIT 0,1 skips no rows and returns
										// one.
										sql_sb.append("SELECT ").append("item_id").append(" FROM ")
													.append(XMPPDB.TABLE_ITEM)
													.append(" ORDER BY ").append("time").append(" ASC ")
													.append("LIMIT 0,1");
										JSONArray c_jsa = XMPPDB.xmppDB.find(sql_sb.toString());
										 if (c_jsa.length() > 0)
										 {
					                    	 String item_id = c_jsa.getJSONObject(0).getString("item_id");
					                    	 sql_sb.delete(0, sql_sb.length());
					                    	 sql_sb.append("DELETE FROM ").append(XMPPDB.TABLE_ITEM).append(" WHERE ")
					                    	 	   .append("item_id").append(" = '").append(escapeSql(item_id)).append("'");
					                    	 XMPPDB.xmppDB.exec(sql_sb.toString());
						                 }
									}
								}
								
								
								sql_sb.delete(0, sql_sb.length());
								// Every value goes through escapeSql and is wrapped in single
								// quotes, time and type included.
								sql_sb.append("INSERT INTO ").append(XMPPDB.TABLE_ITEM)
											.append(" (").append("item_id")
											.append(" ,").append("node_id")
											.append(" ,").append("title")
											.append(" ,")	.append("time")
											.append(" ,").append("content")
											.append(" ,").append("type")
											.append(" ,").append("summary").append(") ")
											.append("VALUES (")
											.append("'").append(escapeSql(item.item_id)).append("' ,")
											.append("'").append(escapeSql(nodeId)).append("' ,")
											.append("'").append(escapeSql(item.title)).append("' ,")
											.append("'").append(escapeSql(item.time)).append("' ,")
											.append("'").append(escapeSql(item.content)).append("' ,")
											.append("'").append(escapeSql(item.type)).append("' ,")
											.append("'").append(escapeSql(item.summary)).append("'")
											.append(")");
							}
							else
							{
								sql_sb.delete(0, sql_sb.length());
								// Known ids are overwritten with the reply's values, node_id
								// included, so an item stored under another node moves to this
								// one.
								sql_sb.append("UPDATE ").append(XMPPDB.TABLE_ITEM)
											.append(" SET ").append("node_id")
											.append(" = '").append(escapeSql(nodeId)).append("' ,")
											.append("title")
											.append(" = '").append(escapeSql(item.title)).append("' ,")
											.append("time")
											.append(" = '").append(escapeSql(item.time)).append("' ,")
											.append("content")
											.append(" = '").append(escapeSql(item.content)).append("' ,")
											.append("type")
											.append(" = '").append(escapeSql(item.type)).append("' ,")
											.append("summary")
											.append(" = '").append(escapeSql(item.summary)).append("'")
											.append(" WHERE ").append("item_id")
											.append(" = '").append(escapeSql(item.item_id)).append("'");
							
							}
							
							// Runs whichever statement the branch left in the buffer, INSERT or
							// UPDATE; the trimming DELETE has already run on its own.
							XMPPDB.xmppDB.exec(sql_sb.toString());
						}
						// The index is saved whenever the reply had items, even if all were
						// skipped for empty ids; an empty reply leaves it unchanged.
						if(itemIQ.itemList.size() > 0)
							XMPPUtil.updateLastIndex(nodeId, itemIQ.last_);
						
						if(callback != null && callback.isFunction())
						{
							// 1 is only reached if no statement threw.
							callback.call(new Object[] { 1 });
						}
					}
					
				}
			catch(Exception e)
			{
				// Exceptions are printed and swallowed, so the callback hears nothing when storing
				// fails.
				Utils.printException(e);
			}
		}
		else
		{
			Utils.LogI("XMPP", "requestItemsOfNode reback Packet is not ItemIQ............");
		}

	}

}
