/*
 * Shows the notice dialog that OfflinePromptTask builds and posts to the UI thread.
 */
package unnamed;

import android.app.AlertDialog;

class ShowPromptDialogRunnable implements Runnable{
	final OfflinePromptTask task;
	private final AlertDialog.Builder builder;
	ShowPromptDialogRunnable(OfflinePromptTask task,AlertDialog.Builder builder){
		this.task = task;
		this.builder = builder;
	}
	
	@Override
	public void run() {
		builder.show();
	}
}
