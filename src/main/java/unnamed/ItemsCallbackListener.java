/*
 * Handles the reply to an item request on a node and passes the outcome to a Lua callback as two
 * arguments. An error reply yields (null, null). A result reply yields the item list, converted to
 * a Lua object, plus the reply's last_ value. Packets that are not ItemIQ are only logged, and any
 * exception is printed rather than thrown.
 */
package unnamed;

import com.zalnolia.tools.androidpn.client.XMPPUtil;
import com.zalnolia.tools.androidpn.client.iqs.ItemIQ;
import com.zalnolia.tools.utils.Utils;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.keplerproject.luajava.LuaObject;

public class ItemsCallbackListener implements PacketListener
{
	private final LuaObject callback;
	
	public ItemsCallbackListener(LuaObject callback){
		this.callback = callback;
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
					// Errors whose text contains 409 are not printed, but the callback still gets
					// (null, null) for every error.
					if (!(itemIQ.getError().toString().contains( "409" )))
					{
			    	        Utils.printOutToConsole("Unknown error while requestItemsOfNode:" + itemIQ.getError().getCondition()); 
					}
					callback.call(new Object[] { null,null });
				}
				else
					if(itemIQ.getType() == IQ.Type.RESULT)
					{
						LuaObject result = XMPPUtil.toLuaObject(itemIQ.itemList);
						callback.call(new Object[] { result, itemIQ.last_ });
					}
					
				}
			catch(Exception e)
			{
				Utils.printException(e);
			}
		}
		else
		{
			Utils.LogI("XMPP", "requestItemsOfNode reback Packet is not ItemIQ............");
		}

	}

}
