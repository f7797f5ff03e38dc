/*
 * Password field that shows only '*' and takes input from its own popup keyboard instead of the
 * system one. Each key goes through press, which stores the shifted character in value_ and sets
 * the text to that many stars; onTextChanged then copies value_ into attrValue_ and the value
 * property, and trims value_ whenever the shown text gets shorter. The keyboard is built once per
 * field and refilled by fillKeys whenever the page or case changes, while randomNum is static and
 * shared by every field.
 */
package com.zalnolia.specialwidget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.dalvanor.sme.R;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.LPKeyboardButton;
import com.zalnolia.tools.utils.Utils;

import java.security.SecureRandom;
import java.util.HashMap;

/**
 * 安全密码输入框 (input type="password"): 不用系统输入法, 弹出自带的键盘.
 * <p>
 * 框内只显示 '*'; 每个字符按 randomNum 在所属字符类内循环右移后存入 value (属性 value 与 attrValue_),
 * Lua 取到的 value 由 secrecy:onetimepadding (LuaSecrecy.getPassWordValue) 还原后再加密.
 * 属性: hold (提示), maxleng (最大长度, 缺省不限).
 * </p>
 */
public class LPPassword extends Component {

	/** 字符偏移量, 第一次建键盘时取 1..9, 之后不变 (所有密码框共用, 解码只有这一个值) */
	public static int randomNum;

	/** 字符类 {起, 止}: 数字, 大写, 小写, 标点 33-47, 58-64, 91-96, 123-126 */
	static final int[][] CLASSES = { { 48, 57 }, { 65, 90 }, { 97, 122 }, { 33, 47 }, { 58, 64 }, { 91, 96 },
			{ 123, 126 } };

	/** 键盘的三页: 数字, 字母, 符号 */
	static final String[] PAGES = { "0123456789", "abcdefghijklmnopqrstuvwxyz",
			"!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~" };
	/**
	 * Labels in page order; the page key shows the label of the next page, e.g. "abc" on the digit
	 * page.
	 */
	static final String[] PAGE_LABELS = { "123", "abc", "#+=" };

	/** 已输入的 (偏移后的) 字符 */
	private final StringBuffer value_ = new StringBuffer();
	/**
	 * Built by showKeyboard on first use; null until then, which onFocusChanged and onKeyDown
	 * check.
	 */
	private PopupWindow keyboard_;
	private LinearLayout keys_;
	/**
	 * Index into PAGES; upper_ is toggled only on page 1 and cleared on every page change.
	 */
	private int page_;
	private boolean upper_;

	@Override
	public void initRealView(Activity activity, String xmlPath) {
		realView_ = new MyLPPassword(activity);
		realView_.setPadding(Utils.getScaledValueX(5), 0, 0, 0);
		super.initRealView(activity, xmlPath);
	}

	/**
	 * 把字符在所属字符类内右移 randomNum 位; 字符类比 randomNum 小时不变 (与 LuaSecrecy 的解码相对)
	 */
	static char shift(char c) {
		// With randomNum 3: 'a' becomes 'd', 'z' wraps to 'c', '9' becomes '2'; a character
		// outside every class, such as a space, passes unchanged. In the four-character class
		// 123..126, a randomNum of 4 or more leaves the character as it is.
		for (int[] k : CLASSES) {
			if (c >= k[0] && c <= k[1]) {
				int size = k[1] - k[0] + 1;
				return randomNum > size ? c : (char) (k[0] + (c - k[0] + randomNum) % size);
			}
		}
		return c;
	}

	/** maxleng 属性, 0 表示不限 */
	int maxLeng() {
		// An empty attribute means no limit; a non-numeric one makes every key press throw
		// NumberFormatException.
		String maxLeng = getPropertyByName("maxleng");
		return maxLeng.length() > 0 ? Integer.parseInt(maxLeng) : 0;
	}

	/**
	 * 键盘: 布局 keyboardview, 按键由代码加入 passwordkeyboard
	 */
	private void buildKeyboard(Context context) {
		// nextInt(9) gives 0..8, hence the +1; a shift of zero would leave every character
		// unchanged.
		if (randomNum == 0) {
			randomNum = 1 + new SecureRandom().nextInt(9);
		}
		View root = LayoutInflater.from(context).inflate(R.layout.keyboardview, null);
		root.findViewById(R.id.relativeLayout1).setBackgroundResource(R.drawable.gf_keyboardbg);
		keys_ = new LinearLayout(context);
		keys_.setOrientation(LinearLayout.VERTICAL);
		((ViewGroup) root.findViewById(R.id.passwordkeyboard)).addView(keys_);
		keyboard_ = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		keyboard_.setOutsideTouchable(true);
		// 不抢焦点, 输入框保持焦点
		keyboard_.setFocusable(false);
		keyboard_.setAnimationStyle(R.style.keyboarddialog);
	}

	/**
	 * 按当前页重排按键
	 */
	private void fillKeys() {
		Context context = keys_.getContext();
		keys_.removeAllViews();
		String chars = upper_ ? PAGES[page_].toUpperCase() : PAGES[page_];
		int style = page_ == 0 ? R.drawable.gf_num_style : page_ == 1 ? R.drawable.gf_str_style
				: R.drawable.gf_sp_str_style;
		// Digits take 5 keys per row (2 rows), letters 10 per row (10, 10, 6), symbols 10 per row
		// (10, 10, 10, 2).
		int perRow = page_ == 0 ? 5 : 10;
		LinearLayout row = null;
		for (int i = 0; i < chars.length(); i++) {
			if (i % perRow == 0) {
				row = addRow(context);
			}
			// Each listener captures its own final character.
			final char c = chars.charAt(i);
			addKey(row, String.valueOf(c), style, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					press(c);
				}
			});
		}
		// Control row after the character rows: case toggle (letter page only), next page, delete
		// and done.
		row = addRow(context);
		if (page_ == 1) {
			addKey(row, upper_ ? "abc" : "ABC", R.drawable.gf_str_up_style, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					upper_ = !upper_;
					fillKeys();
				}
			});
		}
		// Pages cycle 0, 1, 2, 0.
		addKey(row, PAGE_LABELS[(page_ + 1) % PAGES.length], R.drawable.gf_str_login_num_style, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				page_ = (page_ + 1) % PAGES.length;
				upper_ = false;
				fillKeys();
			}
		});
		addKey(row, "删除", R.drawable.gf_num_del_style, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Delete only shortens the stars; onTextChanged then drops the last stored
				// character to match.
				if (value_.length() > 0) {
					show(value_.length() - 1);
				}
			}
		});
		addKey(row, "完成", R.drawable.gf_num_ok_style, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				keyboard_.dismiss();
			}
		});
	}

	private LinearLayout addRow(Context context) {
		LinearLayout row = new LinearLayout(context);
		keys_.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				Utils.getScaledValueY(42)));
		return row;
	}

	private void addKey(LinearLayout row, String text, int background, View.OnClickListener l) {
		LPKeyboardButton key = new LPKeyboardButton(row.getContext(), 0);
		key.setText(text);
		key.setBackgroundResource(background);
		key.setOnClickListener(l);
		// Width 0 with weight 1 gives every key in a row the same width, so the five-key digit
		// rows have wider keys.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
		lp.setMargins(2, 2, 2, 2);
		row.addView(key, lp);
	}

	/** 字符键: 未到 maxleng 时记下偏移后的字符 */
	private void press(char c) {
		int max = maxLeng();
		// A maxleng of 0 or less allows any length; at the limit the key is ignored.
		if (max <= 0 || value_.length() < max) {
			value_.append(shift(c));
			show(value_.length());
		}
	}

	/** 框内显示 length 个 '*'; onTextChanged 按显示长度截短 value_ */
	private void show(int length) {
		// Setting the text fires onTextChanged; after a press the length equals value_'s, so
		// nothing is trimmed there.
		EditText edit = (EditText) realView_;
		StringBuffer stars = new StringBuffer();
		while (stars.length() < length) {
			stars.append('*');
		}
		edit.setText(stars.toString());
		edit.setSelection(length);
	}

	private void showKeyboard(View anchor) {
		if (keyboard_ == null) {
			buildKeyboard(anchor.getContext());
		}
		// fillKeys runs on each opening, so the keyboard reopens on the page and case last chosen.
		if (!keyboard_.isShowing()) {
			fillKeys();
			keyboard_.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
		}
	}

	public class MyLPPassword extends EditText implements CompositedComponent {

		public MyLPPassword(Context context) {
			super(context);
			setHint(getPropertyByName("hold"));
			// Keeps the system keyboard from appearing on focus; this setter needs API level 21.
			setShowSoftInputOnFocus(false);
			setBackgroundResource(R.drawable.password_input);
			setFocusable(true);
			setFocusableInTouchMode(true);
		}

		@Override
		protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
			// Gaining focus opens the popup, and moving focus away closes this field's keyboard.
			if (focused) {
				showKeyboard(this);
			} else if (keyboard_ != null && keyboard_.isShowing()) {
				keyboard_.dismiss();
			}
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Every touch is consumed and EditText's own handling is skipped, so there is no
			// cursor dragging or selection; only lifting the finger focuses the field and opens
			// the keyboard.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				requestFocus();
				showKeyboard(this);
			}
			return true;
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back closes an open keyboard and is consumed; otherwise it is handled as usual.
			if (KeyEvent.KEYCODE_BACK == keyCode && keyboard_ != null && keyboard_.isShowing()) {
				keyboard_.dismiss();
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}

		/**
		 * 显示变短 (删除键, 或 setPropertyByName("value", "") 清空) 时截短 value_; value 属性与 attrValue_ 随之更新
		 */
		@Override
		protected void onTextChanged(CharSequence text, int start, int before, int after) {
			super.onTextChanged(text, start, before, after);
			// Only a shorter text trims; a longer one leaves value_ as it is.
			if (text.length() < value_.length()) {
				value_.setLength(text.length());
			}
			attrValue_ = value_.toString();
			// The map is created when none exists yet, so the value is recorded even if the text
			// changes before properties are set up.
			if (property_ == null) {
				property_ = new HashMap<String, String>();
			}
			property_.put("value", attrValue_);
		}

		@Override
		public Component composited() {
			return LPPassword.this;
		}
	}
}
