/*
 * Starts an APK download for the component under the given name and then ends the process.
 */
package unnamed;

import android.app.Activity;

import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

public class ExitAppRunnable implements Runnable{
	
	final Component component;
	private final String name;
	private final Activity activity;
	
	public ExitAppRunnable(Component component, String name, Activity activity) {
		this.component = component;
		this.name = name;
		this.activity = activity;
	}
	
	@Override
	public void run() {
		try {
			// System.exit is reached only if downloadApk returns without throwing; on an exception
			// the error is printed and the app keeps running.
			Component.downloadApk(component, name, activity);
			System.exit(0);
		} catch (Exception e) {
			Utils.printException(e);
		}
	}

}
