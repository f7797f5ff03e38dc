/*
 * Copies a component's named property into its TextView when the text differs, then refreshes the
 * layout for label or HTML text components.
 */
package unnamed;

import android.widget.TextView;

import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.LPHtmlText;
import com.zalnolia.tools.ui.LPLabel;

public class UpdateTextRunnable implements Runnable{
	
	final Component component;
	private final String property;
	private final Component component2;
	
	public UpdateTextRunnable(Component component, String property, Component component2) {
		this.component = component;
		this.property = property;
		this.component2 = component2;
	}

	@Override
	public void run() {
		String value = component.getPropertyByName(property);
		TextView realTextView = (TextView)component.realView_;
		CharSequence editable = realTextView.getText();
		//Text 不等于原始值
		if(!value.equalsIgnoreCase(editable.toString())){
			realTextView.setText(value);
			String CharacteristicName = (String) realTextView.getTag();
			if((component2 instanceof LPLabel) || (component2 instanceof LPHtmlText))
				component.reSetTextViewLayoutParams();
		}
		
	}

}
