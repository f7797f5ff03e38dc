/*
 * Dialog button listener that holds a component but runs no code on click, so pressing the button
 * only lets the dialog close itself.
 */
package unnamed;

import android.content.DialogInterface;

import com.zalnolia.tools.ui.Component;

public class DialogDismissListener implements DialogInterface.OnClickListener{
	
	final Component component;
	
	public DialogDismissListener(Component component) {
		this.component = component;
	}
	
	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
	}

}
