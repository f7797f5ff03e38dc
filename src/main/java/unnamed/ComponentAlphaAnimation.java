/*
 * Animation that applies one fixed alpha on every frame whatever the interpolated time, so the
 * view shows that transparency for the animation's whole duration.
 */
package unnamed;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.zalnolia.tools.ui.Component;

public class ComponentAlphaAnimation extends Animation {

    final Component component;
    private final float alpha;

    public ComponentAlphaAnimation(Component component, float alpha) {
        this.component = component;
        this.alpha = alpha;
    }

    protected void applyTransformation(float interpolatedTime, Transformation t) {
        t.setAlpha(alpha);
    }
}
