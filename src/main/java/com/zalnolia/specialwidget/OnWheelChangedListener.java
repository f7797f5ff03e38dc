/*
 * Declares one callback that receives a WheelView together with an old and a new int value.
 */
package com.zalnolia.specialwidget;

import com.zalnolia.tools.ui.WheelView;

public interface OnWheelChangedListener {

	void onChanged(WheelView wheel, int oldValue, int newValue);
}
