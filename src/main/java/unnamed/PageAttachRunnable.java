/*
 * UI-thread step that merges a freshly parsed page fragment, held in the static
 * ComponentCopy.COMPONENTPARTLY, into its PageLoadTask's component, then lays out every child
 * again and clears the component's throwPageIsWork_ flag.
 */
package unnamed;

import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.ComponentCopy;
import com.zalnolia.tools.ui.LPLayout;

import java.util.ArrayList;
import java.util.List;

class PageAttachRunnable implements Runnable {

    final PageLoadTask task;


    PageAttachRunnable(PageLoadTask task) {
        this.task = task;
    }

    public void run() {
        Component item;
        // A layout fragment is unpacked: its nextUrl carries over, its children move into the
        // target and the static is reset to null. Any other fragment is added whole and the static
        // stays set.
        if ((ComponentCopy.COMPONENTPARTLY instanceof LPLayout)) {
            List removeList = new ArrayList(2);
            LPLayout table = (LPLayout) ComponentCopy.COMPONENTPARTLY;
            task.component.setPropertyByName("nextUrl", table.getPropertyByName("nextUrl"));
            int count = table.getChildCount();
            for (int i = 0; i < count; i++) {
                // Children are copied out before removeAllViews because a view still attached to
                // one parent cannot be added to another.
                removeList.add(i, table.getChildAt(i));
            }
            table.removeAllViews();
            // When a table has no further nextUrl and its last child is a loading row, that row is
            // dropped before the new children are appended.
            if ((task.component.getTag().equalsIgnoreCase("table")) && (task.component.getPropertyByName("nextUrl").equals(""))
                    && task.component.getChildAt(task.component.getChildCount() - 1).getTag().equalsIgnoreCase("loading")) {
                task.component.removeView(task.component.getChildAt(task.component.getChildCount() - 1));
            }
            int size = removeList.size();
            for (int i = 0; i < size; i++) {
                this.task.component.addView((Component) removeList.get(i));
            }
            ComponentCopy.COMPONENTPARTLY = null;
        } else {
            task.component.addView(ComponentCopy.COMPONENTPARTLY);
        }
        // The layout cursors are reset so mouldAndLayout places every child, old and new, from the
        // start.
        task.component.hSelfMax_ = 0;
        task.component.xCursor_ = 0;
        task.component.yCursor_ = 0;
        task.component.rowCount_ = 0;
        int count = task.component.getChildCount();
        for (int i = 0; i < count; i++) {
            item = task.component.getChildAt(i);
            item.mouldAndLayout();
        }
        task.component.throwPageIsWork_ = false;
    }
}
