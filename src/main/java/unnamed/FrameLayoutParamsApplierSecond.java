/*
 * Runnable that assigns prepared frame layout parameters to a component's underlying view, letting
 * the change be queued as a task, such as onto the UI thread.
 */
package unnamed;

import android.widget.FrameLayout;

import com.zalnolia.tools.ui.Component;

public class FrameLayoutParamsApplierSecond implements Runnable {

    final Component component;
    private final FrameLayout.LayoutParams params;

    public FrameLayoutParamsApplierSecond(Component component, FrameLayout.LayoutParams layoutParams) {
        this.component = component;
        params = layoutParams;
    }

    @Override
    public void run() {
        component.realView_.setLayoutParams(params);
    }
}
