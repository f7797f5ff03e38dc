/*
 * Timer task that sets a component's inner HTML; as a TimerTask it runs on the timer's thread, not
 * the UI thread.
 */
package unnamed;

import com.zalnolia.tools.ui.Component;

import java.util.TimerTask;

public class SetInnerHtmlTask extends TimerTask {
	
	final Component component;
	private final String html;
	
	public SetInnerHtmlTask(Component component, String html) {
		this.component = component;
		this.html = html;
	}

	@Override
	public void run() {
		this.component.setInnerHTML(html);
	}

}
