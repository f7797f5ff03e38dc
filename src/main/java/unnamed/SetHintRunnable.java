/*
 * Sets a component's named property as the hint of its real view, which is cast to EditText.
 */
package unnamed;

import android.text.Editable;
import android.widget.EditText;

import com.zalnolia.tools.ui.Component;

public class SetHintRunnable implements Runnable{
	
	final Component component;
	private final String property;
	
	public SetHintRunnable(Component component, String property) {
		this.component = component;
		this.property = property;
	}

	@Override
	public void run() { 
	
		// The hint is left unchanged when the value matches the current text, ignoring case; for
		// example, "Name" over typed "name" is skipped.
		String value = this.component.getPropertyByName(property);
		EditText realEditText = (EditText)this.component.realView_;
		Editable editable = realEditText.getText();
		//Hint 不等于原始值
		if(!value.equalsIgnoreCase(editable.toString())){
			realEditText.setHint(value);
		}
	
	}

}
