/*
 * Handles the reply to an unsubscribe request for one node and reports to a Lua callback with the
 * node id and a flag. A SubScribeNodeIQ error reply reports 0. A result IQ of another class
 * removes the user's row for that node from the subscriptions table and reports 1.
 */
package unnamed;

import com.zalnolia.tools.androidpn.client.NotificationService;
import com.zalnolia.tools.androidpn.client.XMPPDB;
import com.zalnolia.tools.androidpn.client.XMPPUtil;
import com.zalnolia.tools.androidpn.client.iqs.SubScribeNodeIQ;
import com.zalnolia.tools.utils.Utils;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.keplerproject.luajava.LuaObject;

public class UnsubscribeNodeListener implements PacketListener
{

	private final String nodeId;
    private final LuaObject callback;
    
    public UnsubscribeNodeListener(String nodeId, LuaObject callback)
	{
		this.nodeId = nodeId;
		this.callback = callback;	
	}
    
	// Doubles single quotes so values can be embedded in SQL string literals
	private static String escapeSql(Object value)
	{
		return value == null ? null : value.toString().replace("'", "''");
	}
	
	@Override
	public void processPacket(Packet packet) 
	{
		Utils.LogI("XMPP", "requestUnsubscribeNode reback packet......" + packet.toXML());
		// This check comes first, so a SubScribeNodeIQ result lands here and does nothing; only a
		// result of another IQ class deletes the row.
		if(packet instanceof SubScribeNodeIQ)
		{
		try
		{
			SubScribeNodeIQ subScribeNodeIQ = (SubScribeNodeIQ)packet;
			if( subScribeNodeIQ.getType() == IQ.Type.ERROR ) 
			{
	    	    Object[] param = new Object[] { nodeId, 0 };
				// The callback gets 0 for every error, including ones containing 409 that are not
				// printed, and it runs before the error is logged.
				XMPPUtil.callBack(callback, param);
			    if (!(subScribeNodeIQ.getError().toString().contains( "409" ) ))
			    {
			        Utils.printOutToConsole("Unknown error while requestUnsubscribeNode:" + subScribeNodeIQ.getError().getCondition()); 
			    } 
			} 
		}catch (Exception e) {
	        Utils.printException(e);
	        return;
		}
	    }else if(packet instanceof IQ)
	    {
	    	IQ iq = (IQ)packet;
			if(iq.getType() == IQ.Type.RESULT)
			{
				StringBuffer sb = new StringBuffer();
				sb.append("DELETE FROM ").append(XMPPDB.TABLE_Subscriptions)
					.append(" WHERE ").append("uid")
					.append(" = '").append(escapeSql(NotificationService.UserId))
					.append("'")
					.append(" AND ")
					.append("node_id")
					.append(" = '").append(escapeSql(nodeId))
					.append("'");
				// The callback with 1 runs only after the DELETE; this branch has no catch, so an
				// exception from exec leaves processPacket.
				XMPPDB.xmppDB.exec(sb.toString());
				Object[] param = new Object[] { nodeId, 1 };
				XMPPUtil.callBack(callback, param);
			}
	    }
	    else
	    {
	    	Utils.LogI("XMPP", "requestUnsubscribeNode return Packet is not IQ");
	    }
	}
}
