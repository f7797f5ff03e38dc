/*
 * Sets the text of the given view. When the second component is a label or HTML text, it then
 * recomputes the first component's text view layout params.
 */
package unnamed;

import android.widget.TextView;

import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.LPHtmlText;
import com.zalnolia.tools.ui.LPLabel;

public class SetTextRunnable implements Runnable{

	final Component component;
	private final TextView view;
	private final String text;
	private final Component component2;
	public SetTextRunnable(Component component, TextView view, String text, Component component2) {
		this.component = component;
		this.view = view;
		this.text = text;
		this.component2 = component2;
	}
	
	@Override
	public void run() {
		view.setText(text);
		String CharacteristicName = (String) view.getTag();
		if((component2 instanceof LPLabel) || (component2 instanceof LPHtmlText))
			component.reSetTextViewLayoutParams();
	}
	
}
