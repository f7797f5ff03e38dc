/*
 * Runnable that detaches a component's underlying view from a given parent group, letting the
 * removal be queued as a task, such as onto the UI thread.
 */
package unnamed;

import android.view.ViewGroup;

import com.zalnolia.tools.ui.Component;

public class ComponentViewRemover implements Runnable {

    final Component component;
    private final ViewGroup group;

    public ComponentViewRemover(Component component, ViewGroup group) {
        this.component = component;
        this.group = group;
    }

    public void run() {
        group.removeView(component.realView_);
    }
}
