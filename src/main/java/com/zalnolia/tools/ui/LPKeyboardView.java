/*
 * Shows a password keyboard in a popup window and builds its key buttons in rows from fixed
 * character strings, according to the current type: numeric, lower-case letters or upper-case
 * letters. The keys, the switch button and the hide button all share one click-listener instance,
 * which is created with this view. The static accessors give that listener the context, owner
 * component, type, switch button, input buffer and length limit. A type change shows on screen
 * only after setKeyboardType is followed by refreshKeyboard, because refresh reads keyboardType
 * when it rebuilds the keys.
 */
package com.zalnolia.tools.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.dalvanor.sme.R;
import com.zalnolia.tools.utils.Utils;

import java.util.ArrayList;

import unnamed.KeyboardClickListener;

/**
 * LPPasswordText的自定义键盘 (布局 keyboard): 数字键盘 "num", 字母键盘 "abc"/"ABC".
 * 按下的键按顺序记在 buttonlist (真实字符是按键文字), 输入框只显示 '*'.
 * 功能键 id: 1000 大小写, 1001 完成, 1002 删除.
 */
public class LPKeyboardView extends PopupWindow {

	/**
	 * Each string is one row of keys, and its last row also gets the delete and done keys, so the
	 * "0" row holds three equal keys.
	 */
	static final String[] NUM_ROWS = { "123", "456", "789", "0" };
	/**
	 * The third row also gets the case key in front and delete/done behind, giving it 10 keys, the
	 * same as the first row.
	 */
	static final String[] ABC_ROWS = { "qwertyuiop", "asdfghjkl", "zxcvbnm" };

	/** 已按下的按键 (LPKeyboardButton), 顺序即输入顺序 */
	public ArrayList buttonlist = new ArrayList();
	private final Context context;
	/**
	 * Holds the LPPasswordText owner under its Component type, and is handed out through
	 * getInputComponent.
	 */
	private final Component inputComponent;
	private String keyboardType;
	/**
	 * A value of zero or less means no limit, as getMaxLength shows.
	 */
	private final int maxLength;
	/**
	 * This class never writes the buffer; code reaches it only through getInputBuffer.
	 */
	private final StringBuffer inputBuffer = new StringBuffer();
	private final View switchButton;
	private final LinearLayout keys;
	private final KeyboardClickListener listener;

	public LPKeyboardView(Context context, String type, LPPasswordText owner, int maxLength, int animationStyle) {
		super(context);
		this.context = context;
		this.keyboardType = type;
		this.inputComponent = owner;
		this.maxLength = maxLength;
		// The listener is created before any key exists so that every key, and both layout
		// buttons, can register the same instance.
		this.listener = new KeyboardClickListener(this);
		View root = LayoutInflater.from(context).inflate(R.layout.keyboard, null);
		switchButton = root.findViewById(R.id.numorstr);
		// 切换键显示另一种键盘的图
		switchButton.setBackgroundResource("num".equals(type) ? R.drawable.abc : R.drawable.abc123);
		switchButton.setOnClickListener(listener);
		root.findViewById(R.id.hide).setOnClickListener(listener);
		keys = (LinearLayout) root.findViewById(R.id.keyboard);
		setContentView(root);
		setAnimationStyle(animationStyle);
		// Must run after keys is looked up, since refresh adds the rows into it.
		refresh();
	}

	/** 按当前类型重建按键 (已按下的键留在 buttonlist 中, 文字不变) */
	private void refresh() {
		// Drops the old keys first, so that switching type does not stack a second set of rows
		// below the first.
		keys.removeAllViews();
		String[] rows = "num".equals(keyboardType) ? NUM_ROWS : ABC_ROWS;
		// This background is for the character keys only; the function keys pass their own
		// drawables.
		int style = "num".equals(keyboardType) ? R.drawable.num_style : R.drawable.num_w_bg;
		for (int i = 0; i < rows.length; i++) {
			LinearLayout row = addRow();
			// Upper-case type turns, for example, "qwertyuiop" into "QWERTYUIOP".
			String chars = "ABC".equals(keyboardType) ? rows[i].toUpperCase() : rows[i];
			// The case key is added only to the last letter row, and its label names the other
			// case: in "ABC" it reads "abc".
			if (i == rows.length - 1 && !"num".equals(keyboardType)) {
				addKey(row, "ABC".equals(keyboardType) ? "abc" : "ABC", 1000, R.drawable.num_style);
			}
			for (int j = 0; j < chars.length(); j++) {
				// Character keys carry View.NO_ID, unlike the function keys, which carry 1000,
				// 1001 or 1002.
				addKey(row, String.valueOf(chars.charAt(j)), View.NO_ID, style);
			}
			if (i == rows.length - 1) {
				addKey(row, "删除", 1002, R.drawable.num_del_style);
				addKey(row, "完成", 1001, R.drawable.num_ok_style);
			}
		}
	}

	private LinearLayout addRow() {
		LinearLayout row = new LinearLayout(context);
		keys.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				Utils.getScaledValueY(42)));
		return row;
	}

	private void addKey(LinearLayout row, String text, int id, int background) {
		LPKeyboardButton key = new LPKeyboardButton(context, 0);
		key.setText(text);
		key.setId(id);
		key.setBackgroundResource(background);
		key.setOnClickListener(listener);
		// A width of 0 with weight 1 gives every key in a row an equal share, so each of the three
		// numeric keys in a row takes a third.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
		lp.setMargins(2, 2, 2, 2);
		row.addView(key, lp);
	}

	public static Context getKeyboardContext(LPKeyboardView k) {
		return k.context;
	}

	public static Component getInputComponent(LPKeyboardView k) {
		return k.inputComponent;
	}

	public static String getKeyboardType(LPKeyboardView k) {
		return k.keyboardType;
	}

	public static void setKeyboardType(LPKeyboardView k, String type) {
		k.keyboardType = type;
	}

	public static View getSwitchButton(LPKeyboardView k) {
		return k.switchButton;
	}

	public static void refreshKeyboard(LPKeyboardView k) {
		k.refresh();
	}

	public static StringBuffer getInputBuffer(LPKeyboardView k) {
		return k.inputBuffer;
	}

	/** maxleng 缺省 (0) 时不限长度 */
	public static int getMaxLength(LPKeyboardView k) {
		// Negative limits are treated as unlimited as well, through the same test.
		return k.maxLength > 0 ? k.maxLength : Integer.MAX_VALUE;
	}
}
