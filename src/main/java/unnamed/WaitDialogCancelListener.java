/*
 * Asks the dialog's current task, if there is one, to stop when the user cancels the dialog.
 */
package unnamed;

import android.content.DialogInterface;

import com.zalnolia.tools.httpconnect.WaitDialog;

public class WaitDialogCancelListener implements DialogInterface.OnCancelListener
{
	final WaitDialog dialog;
	
	public WaitDialogCancelListener(WaitDialog dialog)
	{
		this.dialog = dialog;
	}
	
	  @Override
	  public void onCancel(DialogInterface dialogInterface)
	  {
	    // No task may be running, so the null check comes before setting the stop flag.
	    if (WaitDialog.getCurrentTask(dialog) != null)
	      WaitDialog.getCurrentTask(dialog).setStop(true);
	  }
}
