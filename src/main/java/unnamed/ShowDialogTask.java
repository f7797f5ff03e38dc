/*
 * Shows a prepared AlertDialog builder unless the activity is finishing.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

import com.zalnolia.tools.clienthello.ClientHello;

public class ShowDialogTask implements Runnable
{
	private final AlertDialog.Builder builder;
	private final Activity activity;
	final ClientHello hello;
	
	public ShowDialogTask(ClientHello hello, Activity activity, AlertDialog.Builder builder)
	{
		this.hello = hello;
		this.activity = activity;
		this.builder = builder;
	}
	
	@Override
	 public void run() {
	        // Showing a dialog on a finishing activity can fail for lack of a valid window, so it
	        // is skipped then.
	        if (!activity.isFinishing()) {
	            builder.show();
	        }
	    }
	
	
}
