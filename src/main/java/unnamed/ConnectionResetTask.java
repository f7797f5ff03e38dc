/*
 * Closes the XmppManager's connection if it is open, then hands control back to the manager's task
 * runner.
 */
package unnamed;

import com.zalnolia.tools.androidpn.client.XmppManager;
import com.zalnolia.tools.utils.Utils;

public class ConnectionResetTask implements Runnable
{
	final XmppManager xmppManager;
	
	public ConnectionResetTask(XmppManager xmppManager)
	{
		this.xmppManager = xmppManager;
	}
	
	@Override
	public void run()
	{
		  if (XmppManager.isConnectionOpen(xmppManager))
		  {
			   Utils.LogD(XmppManager.getTag(), "terminatePersistentConnection()... run()");
		       // The notification listener is removed before disconnect, so it does not stay
		       // registered on the old connection object.
		       xmppManager.getConnection().removePacketListener(xmppManager.getNotificationPacketListener());
		       xmppManager.getConnection().disconnect();
		  }
		  // runTask is called in both cases, so the manager continues even when nothing was
		  // closed.
		  xmppManager.runTask();
	}
	
}
