/*
 * Declares a pair of callbacks for when scrolling starts and finishes on a WheelView.
 */
package com.zalnolia.specialwidget;

import com.zalnolia.tools.ui.WheelView;

public interface OnWheelScrollListener {

	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
