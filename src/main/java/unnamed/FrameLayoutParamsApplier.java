/*
 * Runnable that assigns prepared frame layout parameters to a component's underlying view, letting
 * the change be queued as a task, such as onto the UI thread.
 */
package unnamed;

import android.widget.FrameLayout;

import com.zalnolia.tools.ui.Component;

public class FrameLayoutParamsApplier implements Runnable {

    final Component component;
    private final FrameLayout.LayoutParams params;

    public FrameLayoutParamsApplier(Component component, FrameLayout.LayoutParams layoutParams) {
        this.component = component;
        this.params = layoutParams;
    }

    @Override
    public void run() {
        this.component.realView_.setLayoutParams(this.params);
    }
}
