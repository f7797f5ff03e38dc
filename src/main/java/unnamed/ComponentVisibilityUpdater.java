/*
 * Runnable that copies the component's stored visibility onto its real view and, only when built
 * with visible true, also has the component reapply its position.
 */
package unnamed;

import com.zalnolia.tools.ui.Component;

public class ComponentVisibilityUpdater implements Runnable {

    final Component component;
    private final boolean visible;

    public ComponentVisibilityUpdater(Component component, boolean visible) {
        this.component = component;
        this.visible = visible;
    }

    public void run() {
        component.realView_.setVisibility(component.visibility_);
        if (!visible) {
            return;
        }
        component.setComponentXYAgain();
    }
}
