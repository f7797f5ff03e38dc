/*
 * Touch listener on a scroll view that requests the next page once a drag reaches the bottom.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.zalnolia.tools.ui.Component;

public class ScrollNextPageListener implements View.OnTouchListener{
	
	final Component component;
	Component childComponent;
	View childView;
	String nextUrl;
	boolean requested;
	
	public ScrollNextPageListener(Component component) {
		this.component = component;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Each new touch clears the flag, so at most one page request is made per gesture.
			requested = false;
			break;
		case MotionEvent.ACTION_MOVE:
			childView = ((ScrollView) view).getChildAt(0);
			childComponent = component.getComponent(childView);
			// Bottom means scrollY equals child height minus view height; for example, 2000 - 800
			// = 1200.
			if (!requested && view.getScrollY() == (childView.getMeasuredHeight() - view
					.getHeight())) {
				nextUrl = childComponent.getPropertyByName(
						"nextUrl").trim();
				if (nextUrl.equals("") || !nextUrl.startsWith("lp"))
					break;
				nextUrl = "http".concat(nextUrl.substring(2, nextUrl
						.length()));
				// update
				// component
				requested = true;
				component.throwPage(childComponent, nextUrl);
			}
			break;
		case MotionEvent.ACTION_UP:
			break;
		default:
			break;
		}
		// Returning false leaves the scroll view's own scrolling to handle the event.
		return false;
	}

}
