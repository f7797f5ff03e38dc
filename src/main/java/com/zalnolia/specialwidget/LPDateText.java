/*
 * Turns a text field into a date field: a tap opens a bottom dialog holding a CustomDateView wheel
 * picker and cancel, optional clear and confirm buttons. While the dialog is open the wheels write
 * the scrolled date into the field, but MyLPDateText.setText keeps showing the text captured when
 * the dialog opened until allowChange is set. Confirm commits the scrolled date, or today's date
 * when neither the field nor the wheels gave one, and flags dorule so the next draw runs the
 * "daterule" action. Clear runs the "cleardate" action and empties "value", and cancel restores
 * "text" and "value". The three configuration strings are cached in mouldH.
 */
package com.zalnolia.specialwidget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvanor.sme.CGBUtils;
import com.dalvanor.sme.R;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.LPTextField;
import com.zalnolia.tools.ui.NumericWheelAdapter;
import com.zalnolia.tools.ui.WheelView;
import com.zalnolia.tools.utils.Utils;

import java.util.Calendar;
import java.util.TimeZone;

public class LPDateText extends LPTextFieldView {

	String daterule = "";
	boolean dorule = false;
	String cleardate = "";
	String clear = "";

	/**
	 * Caches the action names used by onDraw and the clear button; only the exact string "true" in
	 * "clear" adds the clear button to the dialog.
	 */
	@Override
	public void mouldH() throws Exception {
		super.mouldH();
		daterule = getPropertyByName("daterule");
		cleardate = getPropertyByName("cleardate");
		clear = getPropertyByName("clear");
	}

	@Override
	public void initRealView(Activity activity, String path) {
		// realView_ is replaced by the date view, so the casts to LPTextField.MyLPTextField made
		// by the wheel picker reach MyLPDateText's setText.
		super.initRealView(activity, path);
		realView_ = new MyLPDateText(activity, path);
	}

	/**
	 * Dashes are removed before the fixed slices, so "2024-03-07" and "20240307" both give 2024, 3
	 * and 7. Calendar months count from zero, hence month - 1. A null or empty input returns "",
	 * and a parse failure leaves cal null, so null is returned.
	 */
	String getDayOfWeek(String date) {
		String day = "";
		if (date != null && !date.equals("")) {
			Calendar cal = null;
			String temp = date.trim().replace("-", "");
			try {
				int year = Integer.parseInt(temp.substring(0, 4));
				int month = Integer.parseInt(temp.substring(4, 6));
				int date_ = Integer.parseInt(temp.substring(6, 8));
				cal = Calendar.getInstance();
				cal.setTimeZone(TimeZone.getTimeZone("GMT+8"));
				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, month - 1);
				cal.set(Calendar.DATE, date_);
			} catch (Exception e) {
				Utils.printException(e);
			}
			day = getDayOfWeek(cal);
		}
		return day;
	}

	/**
	 * 返回输入的时间是星期几
	 * 
	 * @return day 星期几，cal 为空时返回 null
	 */
	private String getDayOfWeek(Calendar cal) {
		if (cal == null) {
			return null;
		}
		String day = null;
		// Each DAY_OF_WEEK constant maps to a weekday string resource of the activity.
		int dayNumber = cal.get(Calendar.DAY_OF_WEEK);
		switch (dayNumber) {
		case Calendar.SUNDAY:
			day =  getActivity().getString(R.string.sunday);
			break;
		case Calendar.MONDAY:
			day =  getActivity().getString(R.string.monday);
			break;
		case Calendar.TUESDAY:
			day = getActivity().getString(R.string.tuesday);
			break;
		case Calendar.WEDNESDAY:
			day =  getActivity().getString(R.string.wednesday);
			break;
		case Calendar.THURSDAY:
			day =  getActivity().getString(R.string.thursday);
			break;
		case Calendar.FRIDAY:
			day =  getActivity().getString(R.string.friday);
			break;
		case Calendar.SATURDAY:
			day =  getActivity().getString(R.string.saturday);
			break;
		default:
			break;
		}
		return day;
	}

	/**
	 * Wheel picker used by the dialog; it differs from the base only in how the day wheel follows
	 * a change of month length.
	 */
	class CustomDateView extends LPDateFieldView {

		public CustomDateView(Context context, LPTextField dateField) {
			super(context, dateField);
		}

		@Override
		public void resetDate(int day) {
			// Child 2 is the day wheel because init adds the year, month and day wheels in that
			// order.
			WheelView dayView = (WheelView) this.getChildAt(2);
			int cur = dayView.getCurrentItem();
			// The current day is kept while it still exists, otherwise it is clamped to the last
			// day: day 31 (index 30) moved into February 2023 becomes index 27, the 28th.
			if (cur <= day - 1) {
				dayView.setCurrentItem(cur, true);
			} else {
				if (cur > day - 1) {
					dayView.setCurrentItem(day - 1, true);
				}
			}
			// Unlike the base, the adapter is replaced every time, even when the month length is
			// unchanged.
			dayView.setAdapter(new NumericWheelAdapter(1, day, "日"));
			super.setDate();
		}

	}

	public class MyLPDateText extends
			LPTextField.MyLPTextField implements Component.CompositedComponent {
		private Activity activity = null;

		public MyLPDateText(Context context, String name) {
			super(context, name);
			activity = (Activity) context;
		}

		/**
		 * Set only by the confirm and clear buttons; it lets the next setText through, and that
		 * setText clears it again.
		 */
		private boolean allowChange = false;

		// 定义上一此文字
		private String oldText = null;

		/**
		 * oldPropertyText and oldPropertyValue hold the "text" and "value" properties captured
		 * when the dialog opens, for the cancel listener to restore.
		 */
		private String oldPropertyText = null;

		private String oldPropertyValue = null;

		// 定义这一次文字
		private String newText = null;

		private String newPropertyText = null;

		/**
		 * Text is cut to at most 10 characters when it contains a dash and to 8 otherwise, so
		 * shorter input without a dash makes substring throw. Unless allowChange is set, the text shown before the dialog
		 * opened, oldText, is restored. allowChange lets through only one change and then resets.
		 */
		public void setText(CharSequence text, BufferType type) {
			// 需要将当前内置日历中的日期改变为 yyyy-mm-dd 的形式
			if (text != null && !text.toString().trim().equals("")) {
				if (text.toString().contains("-")) {
					text = text.toString().substring(0, Math.min(10, text.length()));
				} else {
					text = text.toString().substring(0, 8);
				}
				text = text.toString();
			}

			// newText keeps the latest wheel date even while the display is held at oldText, so
			// confirm can apply it later.
			newText = text != null ? text.toString() : "";
			newPropertyText = getPropertyByName("text");
			CharSequence set_text = text;
			if (!allowChange && oldText != null) {
				set_text = oldText;
				setPropertyByName("text", oldPropertyText);
			} else if (allowChange && newText != null) {
				set_text = newText;
				setPropertyByName("text", newPropertyText);
				allowChange = false;
			}
			super.setText(set_text, type);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int x = (int) event.getX();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// 保证点击事件传递正确
				if (!isDate_)
					setFocusableInTouchMode(true);
				// Taps within jetLag_ milliseconds of the previous tap are dropped, so a quick
				// double tap opens one dialog; a negative difference, from the clock going back,
				// only resets the timestamp.
				if (isDateField_) {
					// 消盖时间响应
					long currentTime = System.currentTimeMillis();
					long timedifference = currentTime - LASTCLICKTIME;
					if (timedifference < 0) {
						LASTCLICKTIME = currentTime;
					} else {
						if (timedifference < jetLag_) {
							LASTCLICKTIME = currentTime;
							return false;
						} else
							LASTCLICKTIME = currentTime;
					}
					onCreateSelectDialog(activity);
				}
				yDown_ = event.getY();// 每次点击时，将按住Y位置存下来
				break;
			case MotionEvent.ACTION_UP:
				break;
			default:
				super.onTouchEvent(event);
				break;
			}
			return super.onTouchEvent(event);
		}

		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// The flag is cleared before the action runs, so each confirm fires "daterule" once,
			// on the first draw after it.
			if (dorule) {
				dorule = false;
				if (daterule != null && !daterule.equals("")) {
					LPDateText.this.onClick(daterule);
				}
			}
		}

		// 实现复合控件
		@Override
		protected void onCreateSelectDialog(Activity activity) {

			// The button row is added before the picker, so it sits above the wheels, and the
			// window is pinned full width to the bottom of the screen.
			LinearLayout dialogLayout = new LinearLayout(activity);
			LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			dialogLayout.setLayoutParams(p1);
			dialogLayout.setGravity(Gravity.CENTER_VERTICAL);
			dialogLayout.setOrientation(LinearLayout.VERTICAL);

			CustomDateView dateField = new CustomDateView(activity,LPDateText.this);
			TextView cancelButton = new TextView(activity);
			cancelButton.setText("取消");
			cancelButton.setTextSize(20.0f);
			cancelButton.setGravity(Gravity.CENTER_HORIZONTAL);
			cancelButton.setWidth(Utils.getScaledValueX(50.0f));
			TextView clearButton = new TextView(activity);
			clearButton.setText("清除");
			clearButton.setTextSize(20.0f);
			clearButton.setGravity(Gravity.CENTER_HORIZONTAL);
			clearButton.setWidth(Utils.getScaledValueX(50.0f));
			TextView confirmButton = new TextView(activity);
			confirmButton.setText("确认");
			confirmButton.setTextSize(20.0f);
			confirmButton.setGravity(Gravity.CENTER_HORIZONTAL);
			confirmButton.setWidth(Utils.getScaledValueX(50.0f));

			// 设置时间控件的背景
			int timeBg = Utils.getResourcesId(activity,
                    "new_style_date_bg", "drawable");
			dateField.setBackgroundResource(timeBg);

			LinearLayout buttonsLayout = new LinearLayout(activity);
			// 底部的一行按键
			int buttonsZoneBg = Utils.getResourcesId(activity,
                    "show_title_bg", "drawable");
			buttonsLayout.setBackgroundResource(buttonsZoneBg);
			buttonsLayout.setGravity(Gravity.CENTER_VERTICAL);
			buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
			// 第一个空白区域
			LinearLayout spaceZone1 = new LinearLayout(activity);
			LinearLayout.LayoutParams spaceLp1 = new LinearLayout.LayoutParams(
					Utils.getScaledValueX(25.0f), LinearLayout.LayoutParams.FILL_PARENT);
			spaceZone1.setLayoutParams(spaceLp1);

			buttonsLayout.addView(spaceZone1);
			buttonsLayout.addView(cancelButton);
			// Spacer widths come from the screen width. With the clear button, two equal spacers
			// place it between cancel and confirm; without it, one wide spacer pushes confirm
			// towards the right end.
			if ("true".equals(clear)) {
				LinearLayout spaceZone2 = new LinearLayout(activity);
				LinearLayout.LayoutParams spaceLp2 = new LinearLayout.LayoutParams(
						(CGBUtils.screenWidth_ - Utils.getScaledValueX(200.0f)) / 2,
						LinearLayout.LayoutParams.FILL_PARENT);
				spaceZone2.setLayoutParams(spaceLp2);
				buttonsLayout.addView(spaceZone2);
				buttonsLayout.addView(clearButton);
				LinearLayout spaceZone3 = new LinearLayout(activity);
				LinearLayout.LayoutParams spaceLp3 = new LinearLayout.LayoutParams(
						(CGBUtils.screenWidth_ - Utils.getScaledValueX(200.0f)) / 2,
						LinearLayout.LayoutParams.FILL_PARENT);
				spaceZone3.setLayoutParams(spaceLp3);
				buttonsLayout.addView(spaceZone3);
			} else {
				LinearLayout spaceZone2 = new LinearLayout(activity);
				LinearLayout.LayoutParams spaceLp2 = new LinearLayout.LayoutParams(
						CGBUtils.screenWidth_ - Utils.getScaledValueX(150.0f),
						LinearLayout.LayoutParams.FILL_PARENT);
				spaceZone2.setLayoutParams(spaceLp2);
				buttonsLayout.addView(spaceZone2);
			}
			buttonsLayout.addView(confirmButton);

			dialogLayout.addView(buttonsLayout);
			dialogLayout.addView(dateField);
			int popupAnimation_style = Utils.getResourcesId(activity,
                    "popupAnimation", "style");

			final Dialog dlg = new Dialog(activity, popupAnimation_style);
			dlg.setContentView(dialogLayout);
			dlg.setCancelable(true);
			Window mWindow = dlg.getWindow();
			mWindow.setWindowAnimations(popupAnimation_style);
			mWindow.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM);
			mWindow.setLayout(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// The snapshot is taken only when the dialog is shown; resetting allowChange here
			// holds the display at oldText while the wheels scroll.
			if (!activity.isFinishing()) {

				dlg.show();
				allowChange = false;
				oldText = ((LPTextField.MyLPTextField) realView_).getText().toString();
				oldPropertyText = getPropertyByName("text");
				oldPropertyValue = (String) property_.get("value");
			}
			// cancel() rather than dismiss() makes the cancel listener below restore the
			// properties; confirm and clear use dismiss() and skip that restore.
			cancelButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dlg.cancel();
				}
			});
			// The wheels wrote the scrolled date into "text" and "value" while the display was held
			// back, so cancelling (button or back key) puts both back and forgets the scrolled text.
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					setPropertyByName("text", oldPropertyText);
					setPropertyByName("value", oldPropertyValue);
					newText = null;
				}
			});
			confirmButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dlg.dismiss();
					// allowChange lets the following setText show the chosen date instead of
					// oldText.
					allowChange = true;
					dorule = true;
					// When the field showed nothing and no wheel was scrolled, today's date in
					// GMT+8 is written with the same format rules as LPDateFieldView.setDate. On 7
					// March 2024 with both formats empty, the field shows "2024-03-07" and "value"
					// becomes "20240307".
					if (oldText.equals("") || oldText == null) {
						if (newText == null || "".equals(newText)) {
							// 赋值到显示
							// 默认日期
					        Calendar cal = Calendar.getInstance();
					        cal.setTimeZone(TimeZone.getTimeZone("GMT+8"));
					        int year_ = cal.get(Calendar.YEAR);
					        int month_ = cal.get(Calendar.MONTH) + 1;
					        int day_ = cal.get(Calendar.DATE);
					        
						    String dateStr2,showvalue = getPropertyByName("showFormat");
						    if (showvalue==null||showvalue.equals("")) 
						    	dateStr2 = year_ + "-"+ ((month_ < 10) ? ("0" + month_) : month_) + "-"+ ((day_ < 10) ? ("0" + day_) : day_);
						    else{
						    	if(showvalue.contains("-"))
						    		dateStr2 = year_ + "-"+ ((month_ < 10) ? ("0" + month_) : month_) + "-"+ ((day_ < 10) ? ("0" + day_) : day_);
						    	else 
						    		dateStr2 = year_ + "" + ((month_ < 10) ? ("0" + month_) : month_) + "" + ((day_ < 10) ? ("0" + day_) : day_);
						    }
							 
							setText(dateStr2);

							LPDateText.this.invalidate();
							setPropertyByName("text", dateStr2);
							
							//赋值给值
							String value = getPropertyByName("valueFormat");
						    if (value==null||value.equals("")) 
						    	dateStr2 = year_ + "" + ((month_ < 10) ? ("0" + month_) : month_) + "" + ((day_ < 10) ? ("0" + day_) : day_);
						    else{
						    	if(value.contains("-"))
						    		dateStr2 = year_ + "-"+ ((month_ < 10) ? ("0" + month_) : month_) + "-"+ ((day_ < 10) ? ("0" + day_) : day_);
						    	else 
						    		dateStr2 = year_ + "" + ((month_ < 10) ? ("0" + month_) : month_) + "" + ((day_ < 10) ? ("0" + day_) : day_);
						    }
							setPropertyByName("value", dateStr2);
						} else {
							// 赋值到显示
							setText(newText);
							setPropertyByName("text", newPropertyText);
						}
					} else {
						// When the field already showed a date and no wheel was scrolled, confirm
						// re-applies the old text and "text" property, and "value" keeps what it
						// had.
						if (newText == null || "".equals(newText)) {
							newText = oldText;
							newPropertyText = oldPropertyText;
						}
						setText(newText);
						setPropertyByName("text", newPropertyText);
					}
				}

			});

			clearButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dlg.dismiss();
					allowChange = true;
					// Without a "cleardate" action the clear button only closes the dialog, and
					// allowChange stays set for the next setText.
					if (cleardate != null && !cleardate.equals("")) {
						LPDateText.this.onClick(cleardate);
						setPropertyByName("value", "");
					}
				}

			});
		}

	}
}
