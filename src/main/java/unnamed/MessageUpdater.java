/*
 * Copies the WaitDialog's current status text into the shared progress dialog, and does nothing
 * when none is showing.
 */
package unnamed;

import com.zalnolia.tools.httpconnect.WaitDialog;

public class MessageUpdater implements Runnable
{
	private final WaitDialog dialog;
    final WaitDialog.TextHandler handler;
	
	public MessageUpdater(WaitDialog.TextHandler handler, WaitDialog dialog)
	{
		this.handler = handler;
		this.dialog = dialog;
	}
	
	@Override
    public void run()
	{
      // progressDialog is static and shared by every WaitDialog, so it is null until
      // ProgressDialogShower creates it.
      if (WaitDialog.progressDialog != null)
    	  WaitDialog.progressDialog.setMessage(dialog.getStatusText());
    }
}
