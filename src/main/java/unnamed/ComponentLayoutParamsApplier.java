/*
 * Runnable that assigns prepared layout parameters to a component's underlying view, letting the
 * change be queued as a task, such as onto the UI thread.
 */
package unnamed;

import android.view.ViewGroup;

import com.zalnolia.tools.ui.Component;

public class ComponentLayoutParamsApplier implements Runnable {

    final Component component;
    private final ViewGroup.LayoutParams params;

    public ComponentLayoutParamsApplier(Component component, ViewGroup.LayoutParams params) {
        this.component = component;
        this.params = params;
    }

    public void run() {
        component.realView_.setLayoutParams(params);
    }
}
