/*
 * Builds a row of three wheel pickers for year, month and day, seeded from the bound text field's
 * "value" property or from today's date in GMT+8. When a wheel stops scrolling, its item index
 * plus one becomes the stored year, month or day. setDate then writes the date into the field's
 * displayed text and its "text" and "value" properties. Year and month changes also rebuild the
 * day wheel through resetDate, because the number of days depends on both.
 */
package com.zalnolia.specialwidget;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.zalnolia.tools.ui.LPTextField;
import com.zalnolia.tools.ui.NumericWheelAdapter;
import com.zalnolia.tools.ui.OnWheelScrollListener;
import com.zalnolia.tools.ui.WheelView;
import com.zalnolia.tools.utils.Utils;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * 日期选择控件
 */
public class LPDateFieldView extends LinearLayout {
	Activity at_;

	WheelView yearWheel_;
	WheelView monthWheel_;
	WheelView dayWheel_;

	private int year_;

	private int month_;

	private int day_;

	private int daysOfMonth_;

	private int year_width_ = 110,month_width_=106,day_width_=106;

	private LPTextField dateField_;

	public LPDateFieldView(Context context, final LPTextField dateField) {
		super(context);
		at_ = (Activity) context;

		// The field must be stored before init runs, because init reads its "value" property to
		// pick the starting date.
		this.dateField_ = dateField;
		
		// 日期选择器时间
		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		setGravity(Gravity.CENTER);
		
		init(at_);

		// 年添加监听器
		yearWheel_.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
			}

			public void onScrollingFinished(WheelView wheel) {
				// Wheel items start at 1, so index 0 is year 1; setDate runs here and runs again
				// inside resetDate once the day range suits the new year and month.
				year_ = (wheel.getCurrentItem() + 1);
				setDate();
				resetDate(getDaysOfMonth(year_, month_));
			}
		});

		// 月添加监听器
		monthWheel_.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
			}

			public void onScrollingFinished(WheelView wheel) {
				month_ = (wheel.getCurrentItem() + 1);
				setDate();
				resetDate(getDaysOfMonth(year_, month_));

			}
		});
		// 日添加监听器
		dayWheel_.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
			}

			public void onScrollingFinished(WheelView wheel) {
				day_ = (wheel.getCurrentItem() + 1);
				setDate();
			}
		});
	}

	/**
	 * Parsing accepts "y-m-d" with any digit counts, so "2024-3-7" gives 2024, 3 and 7, or eight
	 * digits such as "20240307". With a single dash only the year is taken. Any exception while
	 * parsing puts back today's date.
	 */
	private void init(Activity at) {
		// 默认日期
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		year_ = cal.get(Calendar.YEAR);
		month_ = cal.get(Calendar.MONTH) + 1;
		day_ = cal.get(Calendar.DATE);
		try
		{
			String value=dateField_.getPropertyByName("value");
			value=value.trim();
			if(value.length()>0){
				if(value.contains("-")){
					year_ = Integer.parseInt(value.substring(0,value.indexOf("-")));
					value = value.substring(value.indexOf("-")+1);
					if(value.contains("-")){
						month_ = Integer.parseInt(value.substring(0,value.indexOf("-")));
						day_ = Integer.parseInt(value.substring(value.indexOf("-")+1));
					}
				}else if(value.length()==8){
					// yyyymmdd 格式
					year_ = Integer.parseInt(value.substring(0,4));
					month_ = Integer.parseInt(value.substring(4,6));
					day_ = Integer.parseInt(value.substring(6));
				}
			}
		}
		catch(Exception e)
		{
			Utils.printException(e);
			year_ = cal.get(Calendar.YEAR);
			month_ = cal.get(Calendar.MONTH) + 1;
			day_ = cal.get(Calendar.DATE);
		}
		// The day wheel's range comes from this count, for example 29 for February 2024.
		daysOfMonth_=getDaysOfMonth(year_, month_);
		
		// 初始化显示wheelView
		yearWheel_ = new WheelView(at);
		yearWheel_.setLayoutParams(new LayoutParams(Utils
				.getScaledValueX(year_width_), LayoutParams.WRAP_CONTENT));
		yearWheel_.setAdapter(new NumericWheelAdapter(1, 9999, "年"));
		// Adapters count from 1, so each wheel's index is its value minus one.
		yearWheel_.setCurrentItem(year_ - 1);
		yearWheel_.setCyclic(true);
		
		monthWheel_ = new WheelView(at);
		monthWheel_.setLayoutParams(new LayoutParams(Utils
				.getScaledValueX(month_width_), LayoutParams.WRAP_CONTENT));
		monthWheel_
				.setAdapter(new NumericWheelAdapter(1, 12, "月"));
		monthWheel_.setCurrentItem(month_ - 1);
		monthWheel_.setCyclic(true);
		dayWheel_ = new WheelView(at);
		dayWheel_.setLayoutParams(new LayoutParams(Utils
				.getScaledValueX(day_width_), LayoutParams.WRAP_CONTENT));
		dayWheel_.setAdapter(new NumericWheelAdapter(1, daysOfMonth_,
				"日"));
		dayWheel_.setCurrentItem(day_ - 1);
		dayWheel_.setCyclic(true);
		addView(yearWheel_);
		addView(monthWheel_);
		addView(dayWheel_);
	}

	/**
	 * 选择不同的日期信息，对控件进行赋值
	 */
	public void setDate() {
		//赋值给显示
		String dateStr,showvalue = dateField_.getPropertyByName("showFormat");
	    // An empty showFormat, or one containing a dash, shows 7 March 2024 as "2024-03-07"; any
	    // other format shows "20240307". Month and day are zero-padded, the year is not.
	    if (showvalue==null||showvalue.equals("")) 
	    	dateStr = year_ + "-"+ ((this.month_ < 10) ? ("0" + month_) : month_) + "-"+ ((this.day_ < 10) ? ("0" + day_) : day_);
	    else{
	    	if(showvalue.contains("-"))
	    		dateStr = year_ + "-"
	    			+ ((this.month_ < 10) ? ("0" + month_) : month_) + "-"
	    			+ ((this.day_ < 10) ? ("0" + day_) : day_);
	    	else 
	    		dateStr = year_ + ""
	    			+ ((this.month_ < 10) ? ("0" + month_) : month_) + ""
	    			+ ((this.day_ < 10) ? ("0" + day_) : day_);
	    }
	    
		((LPTextField.MyLPTextField) dateField_.realView_).setText(dateStr);
		((LPTextField.MyLPTextField) dateField_.realView_).invalidate();
		dateField_.setPropertyByName("text", dateStr);
		
		//赋值给值
		String value = dateField_.getPropertyByName("valueFormat");
	    // An empty valueFormat stores the compact "20240307" form, the opposite default from the
	    // displayed text.
	    if (value==null||value.equals("")) 
	    	dateStr = year_ + ""
	    		+ ((this.month_ < 10) ? ("0" + month_) : month_) + ""
	    		+ ((this.day_ < 10) ? ("0" + day_) : day_);
	    else{
	    	if(value.contains("-"))
	    		dateStr = year_ + "-"
	    			+ ((this.month_ < 10) ? ("0" + month_) : month_) + "-"
	    			+ ((this.day_ < 10) ? ("0" + day_) : day_);
	    	else 
	    		dateStr = year_ + ""
    			+ ((this.month_ < 10) ? ("0" + month_) : month_) + ""
    			+ ((this.day_ < 10) ? ("0" + day_) : day_);
	    }
		dateField_.setPropertyByName("value", dateStr);
	}

	/**
	 * When the month length changes, the day wheel jumps to its first item before its adapter
	 * becomes 1..day; an unchanged length keeps the current day.
	 */
	protected void resetDate(int day) {
		if (day != dayWheel_.getAdapter().getItemsCount()) {
			dayWheel_.setCurrentItem(0, true);
			dayWheel_.setAdapter(new NumericWheelAdapter(1, day,"日"));
		}
	    setDate();
	}

	/**
	 * 得到指定年月的天数
	 * 
	 * @param year
	 *            int 指定年份
	 * @param month
	 *            int 指定月份
	 * @return int 月的天数
	 */

	private int getDaysOfMonth(int year, int month) {
		// Applies the Gregorian leap rule, so February has 29 days in 2000 and 28 in 1900; a month
		// outside 1..12 leaves 0.
		int days = 0;
		switch (month) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			days = 31;
			break;
		case 4:
		case 6:
		case 9:
		case 11:
			days = 30;
			break;
		case 2:
			if ((year % 400 == 0) || ((year % 4 == 0) && (year % 100 != 0)))
				days = 29;
			else
				days = 28;
			break;
		}
		return days;
	}
}
