/*
 * Text-input widget that reads its layout properties when moulded (height floor, hint, font size,
 * input-format style, border, max length) and draws through an inner view that applies these
 * settings again on each draw. The inner view shows a clear icon while focused with text, empties
 * the field on a tap in its right fifth, and runs the "inputChange" script 100 ms after each text
 * change. For date fields a touch opens a bottom dialog of wheels. The shown text stays at its
 * pre-dialog value until the confirm button sets allowChange, and cancelling restores the "text"
 * and "value" properties.
 */
package com.zalnolia.specialwidget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.NumberKeyListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvanor.sme.CGBUtils;
import com.dalvanor.sme.EMPView;
import com.dalvanor.sme.R;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.LPTextField;
import com.zalnolia.tools.ui.NumericWheelAdapter;
import com.zalnolia.tools.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class LPTextFieldView extends LPTextField {

	/**
	 * Static, so one icon instance is shared by every field; showOneClear loads it the first time
	 * it runs.
	 */
	static Drawable drawable;
	/**
	 * Last text seen by onTextChanged; drives hint restoration on blur and the label computation
	 * in onDraw.
	 */
	String textValue_ = "";

	String change_label;
	int height_, width_;
	EMPView empView_;
	String fontSizeStr;
	boolean isDate_;
	boolean isEditable;
	String isEnable_ = "";

	Paint paint_;
	/**
	 * -1 means no border was configured; mouldH only ever sets 2, the one value onDraw strokes a
	 * rectangle for.
	 */
	int borderStyle_ = -1;
	String hold_ = null;
	int borderWidth_ = CGBUtils.getScaledValue(2.0F);

	/**
	 * Backslashes are escaped first so the backslashes added by the later replacements are not
	 * doubled again; e.g. a'b becomes a\'b, fit for a single-quoted script literal.
	 */
	private static String quoteScriptText(String s) {
		return s.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	@Override
	public void initRealView(Activity act, String v) {
		super.initRealView(act, v);
		// mouldH and the event handlers cast realView_ to MyLPTextFieldView, so it must be created
		// here before mouldH runs.
		realView_ = new MyLPTextFieldView(act, v);
	}

	@Override
	public void mouldH() throws Exception {
		super.mouldH();
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) getLayoutParams();
		height_ = lp.height;
		width_ = lp.width;

		// Enforces a minimum height; e.g. lp.height 20 with a scaled floor of 45 gives height_ 45,
		// and this value is written back to lp below.
		height_ = height_ < Utils.getScaledValueY(30) ? Utils
				.getScaledValueY(30) : height_;
		lp.height = height_;
		change_label = getPropertyByName("changelabel");
		String style = getPropertyByName("style");

		String editable = getPropertyByName("editable");
		// A substring match, so any value containing "true" counts; an editable field is made
		// unfocusable and never shows the clear icon.
		if (!TextUtils.isEmpty(editable)
				&& editable.toLowerCase().contains("true")) {
			isEditable = true;
			setFocus(false);
			setFocusable(false);
		}

		hold_ = getPropertyByName("hold");
		if (!TextUtils.isEmpty(hold_)) {
			((MyLPTextFieldView) realView_).setHint(hold_);
		}

		String fontSizeStr = getPropertyByName("font-size");
		paint_ = getPaint();
		if (!TextUtils.isEmpty(fontSizeStr)) {
			// A font-size that is not an integer after fixedPX throws NumberFormatException out of
			// mouldH.
			paint_.setTextSize(CGBUtils.getScaledValue(Integer.parseInt(
					fixedPX(fontSizeStr) )));
		} else {
			paint_.setTextSize(CGBUtils.getScaledValue(12));
		}

		// Only the first matching format applies, checked in the order digit, numeric,
		// plusNumeric, date.
		if (style != null) {
			if (style != null && style.contains("-wap-input-format:'digit'")) {
				if (realView_ != null) {
					((MyLPTextFieldView) realView_).setKeyListener(

					new NumberKeyListener() {
						@Override
						protected char[] getAcceptedChars() {
							char[] numberChar = { '1', '2', '3', '4', '5', '6',
									'7', '8', '9', '0' };
							return numberChar;
						}

						@Override
						public int getInputType() {
							// Asks for the phone keypad, while getAcceptedChars still limits entry
							// to the ten digits.
							return InputType.TYPE_CLASS_PHONE;
						}
					});
				}
			} else if (style != null
					&& style.contains("-wap-input-format:'numeric'")) {
				if (realView_ != null) {
					((MyLPTextFieldView) realView_).setKeyListener(

					new NumberKeyListener() {
						@Override
						protected char[] getAcceptedChars() {
							char[] numberChar = { '1', '2', '3', '4', '5', '6',
									'7', '8', '9', '0', '-', '.' };
							return numberChar;
						}

						@Override
						public int getInputType() {
							// On these two brands a text keyboard is requested instead of the
							// phone keypad; the accepted characters still filter what can be
							// typed.
							if ("samsung".equalsIgnoreCase(Build.BRAND)
									|| "Xiaomi".equalsIgnoreCase(Build.BRAND)) {
								return InputType.TYPE_CLASS_TEXT;
							}
							return InputType.TYPE_CLASS_PHONE;
						}
					});
				}
			} else if (style != null
					&& style.contains("-wap-input-format:'plusNumeric'")) {
				if (realView_ != null) {
					((MyLPTextFieldView) realView_).setKeyListener(

					new NumberKeyListener() {
						@Override
						protected char[] getAcceptedChars() {
							char[] numberChar = { '1', '2', '3', '4', '5', '6',
									'7', '8', '9', '0', '.' };
							return numberChar;
						}

						@Override
						public int getInputType() {
							if ("samsung".equalsIgnoreCase(Build.BRAND)
									|| "Xiaomi".equalsIgnoreCase(Build.BRAND)) {
								return InputType.TYPE_CLASS_TEXT;
							}
							return InputType.TYPE_CLASS_PHONE;
						}
					});
				}
			} else if (style != null
					&& style.contains("-wap-input-format:'date'")) {
				// Marks the field as a date field: no clear icon, and touches do not make it
				// focusable in touch mode.
				isDate_ = true;
			}

		}

		String border = (String) property_.get("border");

		if (border != null && !"".equals(border)) {
			// Border 2 makes the background transparent and makes onDraw stroke a gray frame; 0
			// only makes it transparent; other numbers change nothing; non-numeric text throws.
			switch (Integer.parseInt(border)) {
			case 2: {
				borderStyle_ = 2;
				if (realView_ != null) {
					realView_.setBackgroundColor(Color.TRANSPARENT);
				}
				break;
			}

			case 0: {
				if (realView_ != null) {
					realView_.setBackgroundColor(Color.TRANSPARENT);
				}
				break;
			}
			}
		}
		setLayoutParams(lp);

		if (cssStyle_ != null) {
			String alignTemp = cssStyle_.getProperty("text-align");
			String maxString = getPropertyByName("maxleng");

			// Single-line mode is switched off only when a max length is set and the CSS
			// text-align is right.
			if (maxString != null && !maxString.equals("") && alignTemp != null
					&& alignTemp.equals("right")) {
				((MyLPTextFieldView) realView_).setSingleLine(false);
			}
		}

	}

	class CustomDateView extends com.zalnolia.tools.ui.LPDateFieldView {

		public CustomDateView(Context context, LPTextField mLPTextField) {
			super(context, mLPTextField);
		}

		@Override
		public void resetDate(final int countDay) {

			// The third child is treated as the day wheel; its adapter is rebuilt for days
			// 1..countDay.
			final com.zalnolia.tools.ui.WheelView wv = (com.zalnolia.tools.ui.WheelView) getChildAt(2);
			int temC = wv.getCurrentItem();
			// Clamps the selected index into the new day range before the adapter is replaced;
			// e.g. index 30 with countDay 30 moves to index 29.
			if ((temC <= countDay - 1)) {
				wv.setCurrentItem(temC, true);

			} else if ((temC > countDay - 1)) {

				wv.setCurrentItem((countDay - 1), true);

			}
			wv.setAdapter(new NumericWheelAdapter(1, countDay, "日"));
			super.setDate();


		}

	}

	/**
	 * Inner Android view for the field; the snapshot fields below are filled when the date dialog
	 * opens and read by setText and the dialog buttons.
	 */
	class MyLPTextFieldView extends MyLPTextField implements CompositedComponent {

		private Activity activity = null;
		private boolean allowChange = false;
		private String oldText = null, oldPropertyText = null, oldPropertyValue = null;
		private String newText = null, newPropertyText = null;

		public MyLPTextFieldView(Context context, String v) {
			super(context, v);
			// The context must be both an Activity and an EMPView, or these casts throw
			// ClassCastException.
			activity = (Activity) context;
			empView_ = (EMPView) context;
			if (isDate_) {
				setFocus(false);
				setFocusable(false);
			}

			setSingleLine(true);
			setVerticalScrollBarEnabled(false);

		}

		public Component composited1() {
			return LPTextFieldView.this;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			try {

				String maxString = getPropertyByName("maxleng");
				// The length filter is rebuilt from maxleng on every draw, so a changed property
				// takes effect at the next redraw.
				if (maxString != "" && !maxString.equals("")) {
					int maxleng = Integer.valueOf(maxString);
					InputFilter[] filters = { new InputFilter.LengthFilter(
							maxleng) };
					setFilters(filters);
				}

				paint_ = getPaint();
				if (cssStyle_ != null) {
					// The CSS font-size, when present, wins; without one the size falls back to
					// Utils.getFontSize(12), not the scaled 12 used in mouldH.
					fontSizeStr = cssStyle_.getProperty("font-size");
				}
				if (!TextUtils.isEmpty(fontSizeStr)) {
					paint_.setTextSize(CGBUtils.getScaledValue(Integer
							.parseInt(fixedPX(fontSizeStr ))));
				} else {
					paint_.setTextSize(Utils.getFontSize(12));
				}

				paint_.setAntiAlias(true);
				super.onDraw(canvas);
			} catch (StackOverflowError stack) {
				this.invalidate();
				stack.printStackTrace();
			}


			// With changelabel "true", each LPGZLabel named "aaaaa" gets 100 minus the entered
			// number, formatted by parseMoney; e.g. text "30" gives 100 - 30.0 = 70.0. Non-numeric
			// text is only logged.
			if (!change_label.equals("")) {
				if (change_label.equals("true")) {
					for (int i = 0; i < Component.VWIDGETARRAY.size(); i++) {
						Object obt = Component.VWIDGETARRAY.get(i);

						if (obt instanceof LPGZLabel) {

							LPGZLabel labelTem = (LPGZLabel) obt;
							if ("aaaaa".equals(labelTem
									.getPropertyByName("name"))) {

								if (!textValue_.equals("")) {
									try {
										String strTem = CGBUtils
												.parseMoney(String
														.valueOf(100 - Double
																.valueOf(textValue_)));
										labelTem.property_.put("value", strTem);
									} catch (NumberFormatException e) {
										Utils.printException(e);
									}
								}

							}

						}
					}

				}
			}

			if (borderStyle_ != -1) {
				switch (borderStyle_) {
				case 0: {
					borderStyle_ = 0;
					break;
				}
				case 2: {

					setBackgroundColor(Color.TRANSPARENT);
					paint_.setColor(Color.GRAY);
					paint_.setStyle(Paint.Style.STROKE);
					paint_.setStrokeWidth(borderWidth_);
					// The frame is offset by the scroll position so it stays on the visible edges
					// while the text scrolls.
					canvas.drawRect(getScrollX(), getScrollY(),
							width_ + getScrollX(), height_ + getScrollY(),
							paint_);
					break;
				}
				}
			}
		}

		@Override
		public void onWindowFocusChanged(boolean hasWindowFocus) {
			try {
				// Whenever window focus changes, enable "false" disables the inner view and
				// removes the clear icon.
				isEnable_ = (String) property_.get("enable");
			} catch (Exception exception) {
				Utils.printException(exception);
			}

			if (isEnable_ != null && "false".equals(isEnable_)) {

				((MyLPTextFieldView) realView_).setEnabled(false);
				drawable.setBounds(0, 0, 0, 0);
				setCompoundDrawables(null, null, null, null);
			}
			super.onWindowFocusChanged(hasWindowFocus);
		}

		@Override
		protected void onFocusChanged(boolean focused, int direction,
				Rect previouslyFocusedRect) {
			// The hint is hidden while focused and put back on blur only if the field is empty.
			if (focused) {
				setHint("");
			} else {
				if (textValue_.length() == 0) {
					setHint(hold_);
				}

			}
			if (focused && (getText().length() > 0) && !isDate_ && !isEditable) {
				showOneClear(true);
			} else {
				showOneClear(false);
			}

			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}

		@Override
		protected void onTextChanged(final CharSequence text, int start,
				int lengthBefore, int lengthAfter) {

			// Each change schedules its own one-shot timer, and the task cancels it after firing.
			// The script runs on the timer thread, reads the property again at fire time, and gets
			// arg_text replaced by the quoted text.
			String changText = getPropertyByName("inputChange");
			if (changText != null && !"".equals(changText)) {
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						String changText = getPropertyByName("inputChange");
						changText = changText.replace("arg_text", "'"
								+ quoteScriptText(String.valueOf(text)) + "'");
						LUASTATE.LdoString(changText);
					}
				}, 100);
			}
			if (isFocused() && (getText().length() > 0) && !isDate_
					&& !isEditable) {
				showOneClear(true);
			} else {
				showOneClear(false);
			}
			// textValue_ is updated only after the clear-icon decision, which reads getText
			// directly.
			if (text != null) {
				textValue_ = text.toString();
			}
			super.onTextChanged(text, start, lengthBefore, lengthAfter);
		}

		@Override
		public void setText(CharSequence text, TextView.BufferType type) {
			// For date fields the wheels call setText while the dialog is open. Until confirm sets
			// allowChange, the old display and "text" are kept and newText records the request;
			// the next allowed call applies newText and clears the flag.
			if (isDateField_) {
				newText = text != null ? text.toString() : "";
				newPropertyText = getPropertyByName("text");
				if (!allowChange && oldText != null) {
					text = oldText;
					setPropertyByName("text", oldPropertyText);
				} else {
					if (allowChange && newText != null) {
						text = newText;
						setPropertyByName("text", newPropertyText);
						allowChange = false;
					}
				}
			}
			super.setText(text, type);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int x = (int) event.getX();
			// The right fifth is the clear-icon zone; e.g. width 500 gives x strictly between 400
			// and 500.
			boolean clickRight = (x > ((width_ * 4) / 5) && x < width_);

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				if (!isDate_) {
					setFocusableInTouchMode(true);
				}
				// Debounces opening the dialog: a press within jetLag_ ms of the last one is
				// ignored. A negative difference, from the clock moving back, only resets
				// LASTCLICKTIME.
				if (isDateField_) {
					long currentTime = System.currentTimeMillis();
					long timedifference = currentTime - LASTCLICKTIME;
					if (timedifference < 0) {
						LASTCLICKTIME = currentTime;
					} else {
						if (timedifference < jetLag_) {
							LASTCLICKTIME = currentTime;
							return false;
						} else {
							LASTCLICKTIME = currentTime;
						}
					}

					onCreateSelectDialog(activity);
				}
				yDown_ = event.getY();
				break;
			}
			case MotionEvent.ACTION_UP: {

				// A focused tap in the clear zone empties the text unless enable is "false".
				if ((isFocused() && clickRight)) {
					isEnable_ = (String) property_.get("enable");
					if (isEnable_ != null && "false".equals(isEnable_)) {
						break;
					}
					setText("");
				}

				break;
			}
			default: {
				super.onTouchEvent(event);
				break;
			}
			}
			return super.onTouchEvent(event);
		}

		public void showOneClear(boolean isShow) {

			// Loaded on first use and reused for every field, because the field is static.
			if (drawable == null)
				drawable = getResources().getDrawable(R.drawable.clear);
			if (isShow) {
				isEnable_ = (String) property_.get("enable");
				if (isEnable_ != null && "false".equals(isEnable_)) {

					((MyLPTextFieldView) realView_).setEnabled(false);
					drawable.setBounds(0, 0, 0, 0);
					setCompoundDrawables(null, null, null, null);
				} else {

					drawable.setBounds(0, 0, drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					setCompoundDrawables(null, null, drawable, null);
					// The icon sits on the right with 10 px between it and the text.
					setCompoundDrawablePadding(10);
				}
			} else {

				drawable.setBounds(0, 0, 0, 0);
				setCompoundDrawables(null, null, null, null);
			}
		}

		@Override
		protected void onCreateSelectDialog(Activity activity) {
			// Builds a vertical layout: a bar with cancel, a weight-1 spacer and confirm, above
			// the date wheels. The dialog is shown full width at the bottom.
			LinearLayout ll = new LinearLayout(activity);
			LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			ll.setLayoutParams(ll_lp);
			ll.setGravity(Gravity.CENTER_VERTICAL);
			ll.setOrientation(LinearLayout.VERTICAL);
			CustomDateView mDateField = new CustomDateView(
					activity, LPTextFieldView.this);

			Button cancelBtn = new Button(activity);
			Button clearBtn = new Button(activity);
			int cancelBtnId = Utils.getResourcesId(activity,
					"optionscancelbutton_blue", "drawable");
			int clearBtnId = Utils.getResourcesId(activity,
					"optionsconfirmbutton", "drawable");
			cancelBtn.setBackgroundResource(cancelBtnId);
			clearBtn.setBackgroundResource(clearBtnId);

			int timeBg = Utils
					.getResourcesId(activity, "datebg", "drawable");
			mDateField.setBackgroundResource(timeBg);

			LinearLayout timeZone = new LinearLayout(activity);
			int timeZoneBg = Utils.getResourcesId(activity,
					"optionsconfirmbuttonbar", "drawable");
			timeZone.setBackgroundResource(timeZoneBg);
			timeZone.setGravity(Gravity.CENTER_VERTICAL);
			timeZone.setOrientation(LinearLayout.HORIZONTAL);
			timeZone.addView(cancelBtn);
			LinearLayout spaceZone = new LinearLayout(activity);
			LinearLayout.LayoutParams spaceLp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT, 1);
			spaceZone.setLayoutParams(spaceLp);
			timeZone.addView(spaceZone);
			timeZone.addView(clearBtn);
			ll.addView(timeZone);
			ll.addView(mDateField);
			int popupAnimation_style = Utils.getResourcesId(activity,
					"popupAnimation", "style");
			final Dialog dlg = new Dialog(activity, popupAnimation_style);
			dlg.setContentView(ll);
			dlg.setCancelable(true);
			Window mWindow = dlg.getWindow();
			mWindow.setWindowAnimations(popupAnimation_style);
			mWindow.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
			mWindow.setLayout(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// The snapshot is taken only when the dialog is shown; allowChange is reset so the
			// wheels cannot change the display until confirm.
			if (!activity.isFinishing()) {
				dlg.show();

				allowChange = false;
				oldText = ((MyLPTextField) realView_).getText().toString();
				oldPropertyText = getPropertyByName("text");
				oldPropertyValue = (String) property_.get("value");
			}
			cancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dlg.cancel();
				}
			});
			// The wheels wrote the scrolled date into "text" and "value" while the display was held
			// back, so cancelling (button or back key) puts both back and forgets the scrolled text.
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					setPropertyByName("text", oldPropertyText);
					setPropertyByName("value", oldPropertyValue);
					newText = null;
				}
			});

			clearBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					dlg.dismiss();
					allowChange = true;
					// Confirming without any scrolled date keeps the values from before the
					// dialog.
					if (newText == null || "".equals(newText)) {
						newText = oldText;
						newPropertyText = oldPropertyText;
					}

					// allowChange is already true here, so setText lets newText through and then
					// clears the flag.
					setText(newText);
					setPropertyByName("text", newPropertyText);
				}
			});
		}
	}
}
