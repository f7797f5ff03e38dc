/*
 * Gives a wheel its item text by index, its item count and its longest item length.
 */
package com.zalnolia.tools.ui;

public interface WheelAdapter {
	
	String getItem(int index);
	
	int getItemsCount();
	
	int getMaximumLength();

}
