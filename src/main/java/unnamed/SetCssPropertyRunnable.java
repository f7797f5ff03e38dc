/*
 * Updates one CSS property of the component. It stores the value in the style, applies it to the
 * component, then invalidates so the component redraws.
 */
package unnamed;

import com.zalnolia.tools.ui.Component;

public class SetCssPropertyRunnable implements Runnable{
	
	final Component component;
	private final String name;
	private final String value;
	
	public SetCssPropertyRunnable(Component component, String name, String value) {
		this.component = component;
		this.name = name;
		this.value = value;
	}
	
	@Override
	public void run() {
		this.component.cssStyle_.setProperty(name, value);
		this.component.mouldCssStyleByName(name, value);
		this.component.invalidate();
	}

}
