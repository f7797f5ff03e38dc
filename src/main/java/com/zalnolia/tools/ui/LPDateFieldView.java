/*
 * Builds a year-month-day picker from three cyclic wheels and writes the chosen date back into a
 * text field. The constructor reads the starting date from the field's value through initDate and
 * then adds the wheels. The static accessors at the end let the wheel listeners read and change
 * year_, month_ and day_; setDate formats them into the field's shown text and submitted value,
 * and resetDate first swaps the day wheel's range.
 */
package com.zalnolia.tools.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.zalnolia.tools.utils.Utils;

import java.util.Calendar;
import java.util.TimeZone;

import unnamed.DayWheelListener;
import unnamed.MonthWheelListener;
import unnamed.YearWheelListener;

/**
 * 日期选择控件: 年(1-9999)、月、日三个循环滚轮, 选中后写回 dateField_ 的显示文字(showFormat)和值(valueFormat).
 * 滚轮第 i 项表示数字 i + 1. 与 specialwidget.LPDateFieldView 相同, 监听器在 unnamed 中.
 */
public class LPDateFieldView extends LinearLayout {

	private WheelView yearWheel_;
	private WheelView monthWheel_;
	private WheelView dayWheel_;

	private int year_;
	private int month_;
	private int day_;

	private int year_width_ = 110, month_width_ = 106, day_width_ = 106;

	private LPTextField dateField_;

	public LPDateFieldView(Context context, LPTextField dateField) {
		super(context);
		dateField_ = dateField;
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		setGravity(Gravity.CENTER);
		// Must run before the wheels are added, because each wheel starts at year_, month_ or
		// day_.
		initDate();
		// Children 0, 1, 2 are the year, month and day wheels (LPTextFieldView reads child 2).
		yearWheel_ = addWheel(context, year_width_, 9999, "年", year_);
		monthWheel_ = addWheel(context, month_width_, 12, "月", month_);
		dayWheel_ = addWheel(context, day_width_, getDaysOfMonth(year_, month_), "日", day_);
		yearWheel_.addScrollingListener(new YearWheelListener(this));
		monthWheel_.addScrollingListener(new MonthWheelListener(this));
		dayWheel_.addScrollingListener(new DayWheelListener(this));
	}

	/**
	 * 默认今天(GMT+8); 字段 value 为 "y-m-d" 或 "yyyymmdd" 时取其日期 ("y-m" 只取年). 解析失败回到今天.
	 */
	private void initDate() {
		Calendar cal = Calendar.getInstance();
		// Today is taken in GMT+8, so near midnight it can differ from the device's local date.
		cal.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		year_ = cal.get(Calendar.YEAR);
		month_ = cal.get(Calendar.MONTH) + 1;
		day_ = cal.get(Calendar.DATE);
		try {
			// A missing value makes trim throw, which the catch turns into today.
			String value = dateField_.getPropertyByName("value").trim();
			if (value.contains("-")) {
				// "2024-05-01" gives 2024, 5 and 1; "2024-05" sets only the year and keeps today's
				// month and day.
				year_ = Integer.parseInt(value.substring(0, value.indexOf("-")));
				value = value.substring(value.indexOf("-") + 1);
				if (value.contains("-")) {
					month_ = Integer.parseInt(value.substring(0, value.indexOf("-")));
					day_ = Integer.parseInt(value.substring(value.indexOf("-") + 1));
				}
			} else if (value.length() == 8) {
				year_ = Integer.parseInt(value.substring(0, 4));
				month_ = Integer.parseInt(value.substring(4, 6));
				day_ = Integer.parseInt(value.substring(6));
			}
		} catch (Exception e) {
			Utils.printException(e);
			year_ = cal.get(Calendar.YEAR);
			month_ = cal.get(Calendar.MONTH) + 1;
			day_ = cal.get(Calendar.DATE);
		}
	}

	private WheelView addWheel(Context context, int width, int max, String label, int value) {
		WheelView wheel = new WheelView(context);
		wheel.setLayoutParams(new LayoutParams(Utils.getScaledValueX(width), LayoutParams.WRAP_CONTENT));
		wheel.setAdapter(new NumericWheelAdapter(1, max, label));
		// Items count from 0 for the value 1, so month 5 selects item 4.
		wheel.setCurrentItem(value - 1);
		wheel.setCyclic(true);
		addView(wheel);
		return wheel;
	}

	/** "2024-05-01" (sep "-") 或 "20240501" (sep "") */
	private String format(String sep) {
		// Month and day are zero-padded, the year is not: 2024, 5, 1 with "-" gives "2024-05-01".
		return year_ + sep + (month_ < 10 ? "0" + month_ : "" + month_) + sep + (day_ < 10 ? "0" + day_ : "" + day_);
	}

	/**
	 * 选择不同的日期信息，对控件进行赋值: 显示默认带 "-", 值默认不带; 格式中含 "-" 时带.
	 */
	public void setDate() {
		String showFormat = dateField_.getPropertyByName("showFormat");
		// The shown text has "-" unless showFormat is set and lacks one.
		String dateStr = format(showFormat == null || showFormat.equals("") || showFormat.contains("-") ? "-" : "");
		((LPTextField.MyLPTextField) dateField_.realView_).setText(dateStr);
		((LPTextField.MyLPTextField) dateField_.realView_).invalidate();
		dateField_.setPropertyByName("text", dateStr);

		String valueFormat = dateField_.getPropertyByName("valueFormat");
		// The value has no separator unless valueFormat contains "-", giving "20240501" when
		// valueFormat is absent.
		dateField_.setPropertyByName("value", format(valueFormat != null && valueFormat.contains("-") ? "-" : ""));
	}

	/**
	 * 月份天数变化时换日滚轮的数据(先滚回 1 日); day_ 本身不调整.
	 */
	public void resetDate(int day) {
		// The adapter is replaced only when the day count changes, e.g. January (31) to February
		// 2023 (28); the wheel first moves to day 1 so its position fits the new range.
		if (day != dayWheel_.getAdapter().getItemsCount()) {
			dayWheel_.setCurrentItem(0, true);
			dayWheel_.setAdapter(new NumericWheelAdapter(1, day, "日"));
		}
		setDate();
	}

	/** 得到指定年月的天数 (公历闰年; 月份不在 1-12 时为 0) */
	private int getDaysOfMonth(int year, int month) {
		// 2000 is a leap year and 1900 is not: the 400 rule overrides the 100 rule.
		if (month == 2)
			return (year % 400 == 0) || ((year % 4 == 0) && (year % 100 != 0)) ? 29 : 28;
		if (month == 4 || month == 6 || month == 9 || month == 11)
			return 30;
		return month >= 1 && month <= 12 ? 31 : 0;
	}

	// 供 unnamed.YearWheelListener / MonthWheelListener / DayWheelListener 使用

	public static void setYear(LPDateFieldView v, int year) {
		v.year_ = year;
	}

	public static int getYear(LPDateFieldView v) {
		return v.year_;
	}

	public static void setMonth(LPDateFieldView v, int month) {
		v.month_ = month;
	}

	public static int getMonth(LPDateFieldView v) {
		return v.month_;
	}

	public static void setDay(LPDateFieldView v, int day) {
		v.day_ = day;
	}

	/**
	 * The listeners live in another package and cannot reach private members, so they go through
	 * these public static wrappers.
	 */
	public static int getDaysOfMonth(LPDateFieldView v, int year, int month) {
		return v.getDaysOfMonth(year, month);
	}
}
