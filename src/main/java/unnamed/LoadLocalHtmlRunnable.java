package unnamed;

import android.app.Activity;

import com.zalnolia.tools.ui.Component;

/**
 * Shows the page just parsed from a local file: installs ComponentCopy.COMPONENT's view, as
 * SetContentViewRunnable does.
 */
public class LoadLocalHtmlRunnable extends SetContentViewRunnable {

	/**
	 * Adds no behaviour. The parent installs the component's view on the activity.
	 */
	public LoadLocalHtmlRunnable(Component component, Activity activity) {
		super(component, activity);
	}
}
