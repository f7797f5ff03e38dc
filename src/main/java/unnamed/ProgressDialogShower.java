/*
 * Shows the progress dialog for a WaitDialog on the given activity and stores it in WaitDialog's
 * static field, where MessageUpdater later changes its message.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.ViewGroup.LayoutParams;

import com.zalnolia.tools.httpconnect.WaitDialog;
import com.zalnolia.tools.ui.Component;

public class ProgressDialogShower  implements Runnable
{
	private final Activity activity;
    final WaitDialog dialog;
	
	public ProgressDialogShower(WaitDialog dialog, Activity activity)
	{
		this.dialog = dialog;
		this.activity = activity;
	}
	
	 @Override
     public void run()
	 {
       	// Not indeterminate and cancelable; cancelling it runs ProgressCancelListener, which stops
       	// the current task.
       	WaitDialog.progressDialog = ProgressDialog.show( activity, "提示", dialog.getStatusText(), false, true, new ProgressCancelListener(this) );
       	// A touch outside the dialog does not cancel it, so a stray tap cannot stop the task.
       	WaitDialog.progressDialog.setCanceledOnTouchOutside(false);
       	// Width is two thirds of the screen width (720 px gives 480 px), and height wraps content.
       	WaitDialog.progressDialog.getWindow().setLayout(Component.SCREENWIDTH * 2 /3, LayoutParams.WRAP_CONTENT);
      }
}
