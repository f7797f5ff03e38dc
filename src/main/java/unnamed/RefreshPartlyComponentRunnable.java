/*
 * Replaces a component's children with the partly parsed component, then redoes the parent layout.
 */
package unnamed;

import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.ComponentCopy;
import com.zalnolia.tools.ui.LPLayout;

public class RefreshPartlyComponentRunnable implements Runnable {

	final Component component;

	public RefreshPartlyComponentRunnable(Component component) {
		this.component = component;
	}

	@Override
	public void run() {
		Component.VWIDGETARRAY.remove(ComponentCopy.COMPONENTPARTLY);
		component.deleteChildComponent();
		Component newComponent = Component.mergeComponents(component, ComponentCopy.COMPONENTPARTLY);
		if (newComponent == null)
			return;
		LPLayout rootLayout = (LPLayout) newComponent.getParent();// 父容器
		if (rootLayout == null)
			return;
		// Under the body layout, child heights are summed into hSelfMax_. For example, heights 600
		// and 700 give 1300, and a total above SCREENHEIGHT inserts a scroll view.
		if (rootLayout.getTag().equalsIgnoreCase("body")) {
			int hei = 0;
			for (int i = 0; i < rootLayout.getChildCount(); i++) {
				hei += ((Component) rootLayout.getChildAt(i)).height_;
			}
			rootLayout.hSelfMax_ = hei;
			if (hei > Component.SCREENHEIGHT) {
				rootLayout.insertScrollView();
			}
		}
		// 重新布局
		if (newComponent == null || rootLayout == null)
			return;
		// Positions and sizes must be recalculated before the parent lays out table columns, text
		// style and children, which use them.
		newComponent.setComponentXYAgain();// 计算z,x,y,w,h
		rootLayout.layoutTableColumns();// 表格列
		rootLayout.applyTextStyle();
		rootLayout.layoutChildren();// 重新布局一下
	}

}
