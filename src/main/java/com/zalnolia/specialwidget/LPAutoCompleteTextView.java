/*
 * Wraps a single-line EditText in a LinearLayout that serves as realView_. Each non-empty text
 * change calls BOCSearchView.doSearch with the activity. The Back key clears the field and resets
 * LPSelect.ISPOPING before the default key handling runs. initRealView moves the same field into a
 * fresh layout. mouldW and mouldH do nothing, so no size is computed here.
 */
package com.zalnolia.specialwidget;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.LPSelect;

/**
 * 特殊的全局自动查询处理控件
 */

public class LPAutoCompleteTextView extends Component {
	/** 输入的字符 */
	LPAutoText mulAutoText_;

	ArrayAdapter<String> adapter_;
	
	/** 界面对齐 */
	int align_;
	
	/** 已知的输入中的几个属性横向宽度 */
	final int AlertWidth_ = 250;
	
	/** 最大查询记录数 */
	final int maxSize_ = 50;
	
	/** 最小值高度 */
	final int minHeight_ = 50;
	
	/** 最新的查询记录 */
	private static String[] autoStr_;

	/**
	 * 获取最新的查询记录
	 */
	protected String[] getRecord() {
		// autoStr_ is static, so every instance returns the same array.
		return autoStr_;
	}

	/**
	 * The text field is added to a layout that then becomes realView_.
	 */
	public LPAutoCompleteTextView(Activity activity) {
		super();

		realView_ = new MyLPAutoCompleteTextView(activity);

		mulAutoText_ = new LPAutoText(activity);

		mulAutoText_.setSingleLine();

		MyLPAutoCompleteTextView autoCompleteLayout = new MyLPAutoCompleteTextView(activity);

		autoCompleteLayout.addView(mulAutoText_);

		realView_ = autoCompleteLayout;

	}

	/** 获取输入的字符 */
	public String getText() {
		return mulAutoText_.getText().toString();
	}

	/**
	 * 设置调用控件的内容
	 * 
	 * @param text
	 */
	@Override
	public void setContentText(String text) {
		mulAutoText_.setText(text);
	}

	/**
	 * 初始化控件
	 */
	@Override
	public void initRealView(Activity activity, String par) {
		MyLPAutoCompleteTextView autoCompleteLayout = new MyLPAutoCompleteTextView(activity);
		// A view may have only one parent; addView on a view that still has one throws
		// IllegalStateException.
		if (mulAutoText_.getParent() instanceof ViewGroup) {
			((ViewGroup) mulAutoText_.getParent()).removeView(mulAutoText_);
		}
		autoCompleteLayout.addView(mulAutoText_);
		realView_ = autoCompleteLayout;
	}

	/** 控件的宽度和高度 */
	@Override
	public void mouldW() throws Exception {

	}

	@Override
	public void mouldH() throws Exception {

	}

	public class MyLPAutoCompleteTextView extends LinearLayout {
		public MyLPAutoCompleteTextView(Context context) {
			super(context);
		}

		public Component composited() {
			return LPAutoCompleteTextView.this;
		}
	}

	/**
	 * 内部控件自动完成输入框
	 */
	class LPAutoText extends EditText {

		public LPAutoText(final Context context) {
			super(context);

			this.setText("");

			// The width is fixed at 250 px.
			this.setWidth(AlertWidth_);

			this.addTextChangedListener(new TextWatcher() {

				public void afterTextChanged(Editable editable) {
					String str = editable.toString();
					// Empty text, such as after a Back clear, triggers no search.
					if (str != null && !str.equals("")) {
						BOCSearchView.doSearch(context, str);
					}
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

			});
		}

		/**
		 * Whatever the key, super.onKeyDown runs once, in the switch, and its result is returned.
		 */
		public boolean onKeyDown(int keyCode_, KeyEvent event_) {

			boolean result = false;

			switch (keyCode_) {
			case KeyEvent.KEYCODE_BACK:

				// This fires the watcher with empty text, so no search runs.
				this.setText("");

				if (LPSelect.ISPOPING) {
					LPSelect.ISPOPING = false;
				}

				result = super.onKeyDown(keyCode_, event_);
				break;
			default:
				result = super.onKeyDown(keyCode_, event_);
				break;
			}
			return result;
		}

	}

	class LPSearchButton extends Button {
		public LPSearchButton(Context context) {
			super(context);
		}

	}

}
