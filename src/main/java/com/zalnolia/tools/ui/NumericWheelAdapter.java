/*
 * Gives a wheel the consecutive integers from minValue to maxValue inclusive, each followed by the
 * label when there is one.
 */
package com.zalnolia.tools.ui;

public class NumericWheelAdapter implements WheelAdapter {
	
	public static final int DEFAULT_MAX_VALUE = 9;
	
	private int minValue;
	
	private int maxValue;
	
	private String label;
	
	public NumericWheelAdapter() {
		this(0, DEFAULT_MAX_VALUE);
	}
	
	public NumericWheelAdapter(int minValue, int maxValue) {
		this(minValue, maxValue, null);
	}
	
	public NumericWheelAdapter(int minValue, int maxValue, String label) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.label = label;
	}

	@Override
	public String getItem(int index) {
		// Indexes outside 0 to count-1 return null.
		if (index >= 0 && index < getItemsCount()) {
			int value = minValue + index;
			if (this.label != null)
				return new StringBuilder(String.valueOf(value)).append(label).toString();
			return Integer.toString(value);
		}
		return null;
	}

	@Override
	public int getItemsCount() {
		// Expects maxValue to be at least minValue; the default range 0 to 9 gives 10 items.
		return maxValue - minValue + 1;
	}

	@Override
	public int getMaximumLength() {
		// Counts the digits of the larger absolute bound, plus one for a minus sign: the range -15
		// to 9 gives 2 + 1 = 3, without the label.
		int max = Math.max(Math.abs(maxValue), Math.abs(minValue));
		int maxLen = Integer.toString(max).length();
		if (minValue < 0)
			maxLen++;
		return maxLen;
	}

}
