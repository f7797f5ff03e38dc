/*
 * Handles the reply listing the current user's node subscriptions. For each node in a result
 * reply, it inserts a (user id, node id) row into the subscriptions table, then requests and saves
 * that node's items. Error replies are printed unless their text contains 409, and packets that
 * are not SubscriptionsIQ are only logged.
 */
package unnamed;

import com.zalnolia.tools.androidpn.client.Node;
import com.zalnolia.tools.androidpn.client.NotificationService;
import com.zalnolia.tools.androidpn.client.XMPPDB;
import com.zalnolia.tools.androidpn.client.XMPPUtil;
import com.zalnolia.tools.androidpn.client.iqs.SubscriptionsIQ;
import com.zalnolia.tools.utils.Utils;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

public class SubscriptionsListener implements PacketListener
{

	// Doubles single quotes so values can be embedded in SQL string literals
	private static String escapeSql(Object value)
	{
		return value == null ? null : value.toString().replace("'", "''");
	}

	@Override
	public void processPacket(Packet packet)
	{
		  Utils.LogI("XMPP", "requestSubscriptions reback packet......" + packet.toXML());
		if(packet instanceof SubscriptionsIQ)
		{
			try
			{
				SubscriptionsIQ subscriptionsIQ = (SubscriptionsIQ)packet;
				if( subscriptionsIQ.getType() == IQ.Type.ERROR ) 
				{
					if (!(subscriptionsIQ.getError().toString().contains( "409" ) ))
					{
					        Utils.printOutToConsole("Unknown error while requestSubscriptions:" + subscriptionsIQ.getError().getCondition()); 
					}
				} 
				else 
					if(subscriptionsIQ.getType() == IQ.Type.RESULT)
					{
						StringBuffer sql_sb = new StringBuffer();
						for (int i =  0 ; i < subscriptionsIQ.nodeList.size(); i++)
						{
							Node  node = (Node)subscriptionsIQ.nodeList.get(i);
							// The buffer is cleared per node, so each INSERT is built from
							// scratch.
							sql_sb.delete(0, sql_sb.length());
							
							// A plain INSERT with no existence check, so a repeated reply adds the
							// pair again unless the table itself refuses duplicates.
							sql_sb.append("INSERT INTO ").append(XMPPDB.TABLE_Subscriptions)
											.append(" (").append("uid")
											.append(" ,").append("node_id")
											.append(") VALUES (")
											.append("'").append(escapeSql(NotificationService.UserId)).append("' ,")
											.append("'") .append(escapeSql(node.node_id)).append("'")
											.append(")");
							
							XMPPDB.xmppDB.exec(sql_sb.toString());
							// Each node's items are requested right after its row is written, one
							// request per node, with a null second argument.
							XMPPUtil.requestItemsOfNode_Save(node.node_id, null);
						}
						
				}
			}catch(Exception e)
			{
				// An exception stops the loop, so later nodes get neither a row nor an items
				// request.
				Utils.printException(e);
				return ;
			}
		}
		else
		{
			Utils.LogI("XMPP", "requestSubscriptions return Packet is not NodeIQ");
		}
			
	}
}
