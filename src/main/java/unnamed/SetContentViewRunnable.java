/*
 * Sets the activity's content to the view of the global ComponentCopy.COMPONENT, not the held
 * component. Android requires this call on the UI thread.
 */
package unnamed;

import android.app.Activity;

import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.ComponentCopy;

public class SetContentViewRunnable implements Runnable{
	final Component component;
	private final Activity activity;
	
	public SetContentViewRunnable(Component component, Activity activity) {
		this.component = component;
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.setContentView(ComponentCopy.COMPONENT.getLPView());
	}
}
