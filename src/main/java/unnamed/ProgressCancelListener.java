/*
 * Flags the current task of the owner's WaitDialog to stop when the user cancels the progress
 * dialog.
 */
package unnamed;

import android.content.DialogInterface;

import com.zalnolia.tools.httpconnect.WaitDialog;

class ProgressCancelListener implements DialogInterface.OnCancelListener
{
	 final ProgressDialogShower owner;
	 
	 ProgressCancelListener(ProgressDialogShower owner) 
	 {
		 this.owner = owner;
	 }
  @Override
  public void onCancel(DialogInterface dialog) 
  {
       WaitDialog.getCurrentTask(owner.dialog).setStop(true);
  }
 }
