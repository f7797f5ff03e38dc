/*
 * Scrolls the page body vertically by a fixed offset for a password field. It walks the shared
 * Component.VWIDGETARRAY and scrolls each component whose "name" property is "body".
 */
package unnamed;

import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.LPPasswordText;

/**
 * LPPasswordText内部ScrollBody线程
 *
 */
public class ScrollBodyRunnable implements Runnable {
    final LPPasswordText text;
    private final int offSet;

    public ScrollBodyRunnable(LPPasswordText text, int offSet) {
        this.text = text;
        this.offSet = offSet;
    }

    public void run() {
        // The size is read once before the loop, so the list is expected not to change while the
        // loop runs.
        int len = Component.VWIDGETARRAY.size();
        for (int i = 0; i < len; i++) {
            Object temp = Component.VWIDGETARRAY.get(i);
            if (temp instanceof Component) {
                Component vWidget = (Component) temp;
                // Entries that are not Components, or that have no name, are passed over.
                String name = (String) vWidget.property_.get("name");
                if (name != null) {
                    if ("body".equals(name)) {
                        if (vWidget != null) {
                            // A positive offSet scrolls the content up, a negative one scrolls it
                            // back down.
                            vWidget.realView_.scrollBy(0, offSet);
                        }
                    } else if ("llv".equals(name)) {

                    }
                }
            }
        }
    }
}
