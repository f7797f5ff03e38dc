/*
 * Sets a switch's checked state on the UI side. Checking it first unchecks every option in its
 * group, so at most one stays checked; unchecking changes only this switch.
 */
package unnamed;

import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.LPSwitch;

/**
 * 开关检查线程
 *
 */
public class SwitchCheckRunnable implements Runnable {
    final LPSwitch switchView;
    private final boolean checked;

    public SwitchCheckRunnable(LPSwitch lps, boolean checked) {
        switchView = lps;
        this.checked = checked;
    }

    @Override
    public void run() {
        if (checked) {
            // Each entry in options must be a Component whose real view is a MyLPSwitch, or the
            // casts fail.
            int len = switchView.options.size();
            for (int i = 0; i < len; i++) {
                ((LPSwitch.MyLPSwitch) ((Component) switchView.options.get(i)).realView_)
                        .setChecked(false);
            }
        }
        ((LPSwitch.MyLPSwitch) switchView.realView_).setChecked(checked);
        // The parent is invalidated so all the changed switches redraw together.
        switchView.getParent().invalidate();
    }
}
