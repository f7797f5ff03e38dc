/*
 * A TranslateAnimation whose constructor passes the four deltas straight through to
 * TranslateAnimation.
 */
package com.zalnolia.tools.animation;

import android.view.animation.TranslateAnimation;

public class MoveAnimation extends TranslateAnimation {

    private float cachedX = 0;
    private float cachedY = 0;

    public MoveAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta) {
        super(fromXDelta, toXDelta, fromYDelta, toYDelta);
    }

}
