/*
 * Callbacks telling when a WheelView starts scrolling and when it stops.
 */
package com.zalnolia.tools.ui;

public interface OnWheelScrollListener {
	
	void onScrollingStarted(WheelView wheel);
	
	void onScrollingFinished(WheelView wheel);

}
