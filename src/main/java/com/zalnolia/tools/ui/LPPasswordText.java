/*
 * Backs a password field tag with an EditText subclass that hides the system soft keyboard on
 * construction, focus change and touch, and pops up an LPKeyboardView instead, with a numeric or
 * letter layout chosen from the parsed style. The inner view's property-based constructor reads
 * maxleng, hold and style, sets mMax and inputType, then builds the keyboard through
 * applyTextStyle, so keyboard exists once the view does. Focus and touch show or dismiss the popup
 * and call scrollParent with scrollOffset, which touch handling computes so the field stays above
 * the keyboard. Each text change copies getContentText, the joined keyboard button texts, into the
 * value property.
 */
package com.zalnolia.tools.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zalnolia.tools.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.PasswordDismissListener;
import unnamed.PasswordPopupDismissListener;
import unnamed.ScrollBodyRunnable;

/**
 * <PasswordText/>标签
 * @name 密码输入框
 */
public class LPPasswordText extends Component {
	private Context context;
	private int inputType;//输入类型（2 数字，3 自定义数字,4日期,5 电话,7 非禁用码）
	public int mMax;
	public int mMin;
	/**
	 * Upward shift in pixels, recomputed in onTouchEvent only when the keyboard would cover the
	 * field and otherwise kept from the last touch; passed to scrollParent whenever the popup
	 * opens.
	 */
	public int scrollOffset = 0;
	private InputMethodManager imm;
	private boolean passwordMark;
	String encryptKey;
	/**
	 * Built by applyTextStyle from either constructor; the focus, key and touch handlers rely on
	 * it existing, which holds because both constructors create it.
	 */
	private LPKeyboardView keyboard;

	/**
	 * @inheriteddoc
	 */
	@Override
	public void mouldH() throws Exception {
		super.mouldH();
		if (null != realView_) {
			MyLPPasswordText editText = (MyLPPasswordText) realView_;
			editText.getPaint().setAntiAlias(true);
			// A border value of "0" makes the background fully transparent by painting it with
			// color 0.
			String value = getPropertyByName("border");
			if (value.equals("0")) {
				editText.setBackgroundColor(0);
			}
		}
	}

	/**
	 * Maps a style string to the inputType code: 2 for 'n', 3 for 'N', 4 for 'date', 5 for 'phone'
	 * under -wap-input-format, else 7 for 'non-forbiddenCode' under -wap-code-required, else 0.
	 * When a semicolon is present, the part before it is checked first and the rest only if the
	 * first lacks -wap-input-format. Example:
	 * "-wap-code-required:'non-forbiddenCode';-wap-input-format:'n'" yields 2, since the second
	 * part holds the format and a format code wins over code-required.
	 */
	private int parseInputType(Object type){
		int inputType = 0;
		if(type != null){
			String typeStr = (String)type;
			int separateIndex = typeStr.indexOf(";");
			if(separateIndex >= 0){
				String firstAttr = typeStr.substring(0, separateIndex).trim();
				String secondAttr = typeStr.substring(separateIndex+1).trim();
				if(firstAttr.indexOf("-wap-input-format") != -1){
					if(firstAttr.indexOf("'n'") != -1){
						inputType = 2;
					}else if(firstAttr.indexOf("'N'") != -1){
						inputType = 3;
					}else if(firstAttr.indexOf("'date'") != -1){
						inputType = 4;
					}else if(firstAttr.indexOf("'phone'") != -1){
						inputType = 5;
					}
				}else if(secondAttr.indexOf("-wap-input-format") != -1 ){
					if(secondAttr.indexOf("'n'") != -1){
						inputType = 2;
					}else if(secondAttr.indexOf("'N'") != -1){
						inputType = 3;
					}else if(secondAttr.indexOf("'date'") != -1){
						inputType = 4;
					}else if(secondAttr.indexOf("'phone'") != -1){
						inputType = 5;
					}
				}
			}else{
				if(typeStr.indexOf("-wap-input-format") != -1){
					if(typeStr.indexOf("'n'") != -1){
						inputType = 2;
					}else if(typeStr.indexOf("'N'") != -1){
						inputType = 3;
					}else if(typeStr.indexOf("'date'") != -1){
						inputType = 4;
					}else if(typeStr.indexOf("'phone'") != -1){
						inputType = 5;
					}
				}
			}
			// 输入格式优先于代码要求
			if(inputType == 0 && typeStr.indexOf("-wap-code-required") != -1){
				if(typeStr.indexOf("'non-forbiddenCode'") != -1){
					inputType = 7;
				}
			}
		}
		return inputType;
	}
	
	/**
	 * @inheriteddoc
	 */
	@Override
	public void initRealView(Activity activity, String xmlPath) {
		// Constructing MyLPPasswordText reads the maxleng, hold and style properties and creates
		// the keyboard, so properties must be in place before this call.
		realView_ = new MyLPPasswordText(activity, xmlPath);
		realView_.setPadding(Utils.getScaledValueX(5), 0, 0, 0);
		super.initRealView(activity, xmlPath);
	}
	
	/**
	 * @inheriteddoc
	 */
	@Override
	public void setCssStyle(CssStyle cssStyle) {
		cssStyle_ = cssStyle;
	}

	@Override
	public void setEncrypt(String encryptKey) {
		this.encryptKey = encryptKey;
	}

	/**
	 * Returns maxleng as an int, or 0 when the property map or key is missing; 0 means no length
	 * filter is installed. A non-numeric value makes Integer.parseInt throw NumberFormatException.
	 */
	public int maxLeng() {
		if (property_ != null) {
			String maxLeng = (String) property_.get("maxleng");
			if (maxLeng != null) {
				return Integer.parseInt(maxLeng);
			}
		}
		return 0;
	}

	public String getLabel() {
		String label = "";
		if (((TextView) realView_).getHint() != null) {
			label = ((TextView) realView_).getHint().toString();
			if (label == null || label.equals("")) {
				label = "";
			}
		}
		return label;
	}

	public boolean getPasswordMark() {
		return passwordMark;
	}

	public void setPasswordMark(boolean password) {
		this.passwordMark = password;
	}

	public int getInputType() {
		return inputType;
	}

	/**
	 * @inheriteddoc
	 */
	@Override
	public String getContentText() {
		// The value is the text of every button in keyboard.buttonlist joined in list order, not
		// the EditText's own text; with no keyboard it is "".
		final StringBuffer sb = new StringBuffer();
		if (keyboard != null) {
			for (final LPKeyboardButton lpButton : (ArrayList<LPKeyboardButton>) keyboard.buttonlist) {
				sb.append(lpButton.getText().toString());
			}
		} else {
			return "";
		}
		return sb.toString();
	}

	/**
	 * 根据输入类型创建自定义键盘
	 */
	private void applyTextStyle() {
		// Codes 2 and 3 get the "num" layout and every other code, including 0, 4, 5 and 7, gets
		// "abc". mMax is passed to the keyboard, so callers set it first, as both constructors do.
		final int resourcesId = Utils.getResourcesId(context, "keyboarddialog",
				"style");
		if (inputType == 3 || inputType == 2) {
			// 数字及密码通用键盘。
			keyboard = new LPKeyboardView(context, "num", this, mMax,
					resourcesId);
		} else {
			keyboard = new LPKeyboardView(context, "abc", this, mMax,
					resourcesId);
		}
		LayoutInflater.from(context).inflate(
				Utils.getResourcesId(context, "keyboard", "layout"), null);
		keyboard.setOutsideTouchable(true);
		keyboard.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		keyboard.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		// A non-focusable popup leaves input focus in the host window, so opening it does not take
		// focus away from this field.
		keyboard.setFocusable(false);
	}

	public class MyLPPasswordText extends EditText implements CompositedComponent {
		/**
		 * Order matters here: context, mMax and inputType are assigned before applyTextStyle reads
		 * them.
		 */
		public MyLPPasswordText(Context context, String xmlPath) {
			super(context);
			LPPasswordText.this.context = context;

			int textLength = maxLeng();
			mMax = textLength;
			// A length filter is added only for a positive maxleng, so 0 leaves input length
			// unbounded.
			if (textLength > 0){
				this.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						textLength) });
			}
			setFocusable(true);
			setFocusableInTouchMode(true);
			
			imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
			this.setHint(getPropertyByName("hold"));
			Object type = (Object) getPropertyByName("style");
			inputType = parseInputType(type);
			applyTextStyle();
		}

		/**
		 * Builds the field from explicit values rather than properties, so no hint or length
		 * filter is set here and mMin is stored on the outer component.
		 */
		public MyLPPasswordText(Context context, boolean authCode, int textLength,
				int mMin,int inputType) {
			super(context);
			LPPasswordText.this.context = context;
			mMax = textLength;
			LPPasswordText.this.mMin = mMin;
				
			LPPasswordText.this.inputType = inputType;
			imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
			applyTextStyle();
		}

		@Override
		protected void onFocusChanged(boolean focused, int direction,
				Rect previouslyFocusedRect) {
			imm.hideSoftInputFromWindow(getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			// Gaining focus shows the popup at the window bottom, shifts the parent by the current
			// scrollOffset and attaches a PasswordDismissListener; losing focus only dismisses it.
			if (focused) {
				if (!keyboard.isShowing()) {
					keyboard.showAtLocation(this, Gravity.BOTTOM,0,0);
					scrollParent(scrollOffset);
					keyboard
							.setOnDismissListener(new PasswordDismissListener(this));
				}
			} else {
				if (keyboard.isShowing()) {
					keyboard.dismiss();
				}
			}

			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean isHanded = false;
			// Back closes an open popup and consumes the event so nothing else handles it; any
			// other key, or Back with the popup closed, goes to EditText.
			if (KeyEvent.KEYCODE_BACK == keyCode && keyboard.isShowing()) {
				keyboard.dismiss();
				isHanded = true;
			} else {
				isHanded = super.onKeyDown(keyCode, event);
			}
			return isHanded;
		}

		@Override
		protected void onTextChanged(CharSequence text, int start,
				int before, int after) {
			super.onTextChanged(text, start, before, after);
			// Creates the property map when absent so the value can always be stored.
			if (property_ == null) {
				property_ = new HashMap<String, String>();
			}
			property_.put("value", getContentText());
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			imm.hideSoftInputFromWindow(getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			int rawBottom = 0;
			int eventX = (int) event.getX();
			int eventY = (int) event.getY();
			int rawY = (int) event.getRawY();
			// rawBottom is the screen y of the field's bottom edge, the raw touch y plus the
			// distance from the touch to the bottom; a touch outside the view's height leaves it
			// 0.
			if (eventY > 0 && eventY <= getHeight()) {
				rawBottom = rawY + getHeight() - eventY;
			}
			final int keyboardHeight = keyboard.getHeight();
			int top = getScrollY();
			// 键盘会遮挡输入框时，计算需要上移的距离
			if ((SCREENHEIGHT + top - rawBottom) < keyboardHeight) {
				// Example: SCREENHEIGHT 1280, top 0, rawBottom 1100, keyboard 400, field height
				// 60: 1280 - 1100 = 180 < 400, so scrollOffset = |1280 - 1100 - 400 - 60| = 280.
				scrollOffset = Math.abs(top + SCREENHEIGHT - rawBottom
						- keyboardHeight - getHeight());
			}
			switch (event.getAction()) {
			// Down only requests focus and consumes the event, which lets onFocusChanged open the
			// popup; up reopens a closed popup with a PasswordPopupDismissListener. Neither
			// reaches EditText's own touch handling.
			case MotionEvent.ACTION_DOWN:
				requestFocus();
				return true;
			case MotionEvent.ACTION_UP:
				if (!keyboard.isShowing()) {
					keyboard.showAtLocation(this, Gravity.BOTTOM,0,0);
					scrollParent(scrollOffset);
					keyboard
							.setOnDismissListener(new PasswordPopupDismissListener(
									this));
				}
				break;
			default:
				// Other actions are consumed with no effect while the field is disabled.
				if (!isEnabled()) {
					return true;
				} else {
					return super.onTouchEvent(event);
				}
			}

			return false;
		}

		@Override
		public Component composited() {
			return LPPasswordText.this;
		}

		public static LPPasswordText getOwner(MyLPPasswordText t) {
			return (LPPasswordText) t.composited();
		}

	}
	
	/**
	 * 键盘弹出，大容器应该所有元素一起上移
	 */
	public void scrollParent(int scrollOffset_) {
		// Each LPAlertDialog in DIALOGHASH is recentred and raised by scrollOffset_, with negative
		// offsets treated as 0; e.g. 280 sets lp.y to -280. The first such dialog found showing is
		// shown again and the method returns, so the body scroll via ScrollBodyRunnable runs only
		// when no dialog is showing. context must be an Activity for that cast; exceptions are
		// printed and swallowed.
		try {
			if (DIALOGHASH != null) {
				if (DIALOGHASH.size() > 0) {
					for (Object key : DIALOGHASH.keySet()) {
						Object dialog = DIALOGHASH.get(key);
						if (dialog instanceof LPAlertDialog) {
							// 属性设置
							LPAlertDialog lpDialog = (LPAlertDialog) dialog;
							Window dialogWindow = lpDialog.getWindow();
							WindowManager.LayoutParams lp = dialogWindow
									.getAttributes();
							lp.gravity = Gravity.CENTER;
							if (scrollOffset_ < 0) {
								lp.y = 0;
							} else {
								lp.y = -scrollOffset_;
							}
							lp.x = 0;
							dialogWindow.setAttributes(lp);
							if (lpDialog.isShowing()) {
								lpDialog.show();
								return;
							}
						}
					}
				}
			}
			((Activity) context).runOnUiThread(new ScrollBodyRunnable(this,
					scrollOffset_));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	}
