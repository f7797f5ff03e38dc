package unnamed;

import android.content.DialogInterface;

/**
 * Button listener for the offline notice dialog; its click adds nothing to the dialog's own
 * dismissal.
 */
class PromptDismissListener implements DialogInterface.OnClickListener{
	final OfflinePromptTask task;
	PromptDismissListener(OfflinePromptTask task){
		this.task = task;
	}
	public void onClick(DialogInterface dialog, int which) {
		
	}
}
