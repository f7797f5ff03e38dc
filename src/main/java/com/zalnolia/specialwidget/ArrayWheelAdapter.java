/*
 * Wheel adapter over an array: an index outside the array gives null, and a null element is shown
 * as "null".
 */
package com.zalnolia.specialwidget;

import com.zalnolia.tools.ui.WheelAdapter;

/**
 * 数组滚轮适配器: 每项显示 String.valueOf(items[i]).
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {

	private T[] items;

	public ArrayWheelAdapter(T[] items) {
		this.items = items;
	}

	@Override
	public String getItem(int index) {
		if (index >= 0 && index < items.length)
			return String.valueOf(items[index]);
		return null;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public int getMaximumLength() {
		// -1 for an empty array; otherwise the longest label, e.g. {"ab", 7, null} gives 4 from
		// "null".
		int max = -1;
		for (T item : items) {
			max = Math.max(max, String.valueOf(item).length());
		}
		return max;
	}
}
