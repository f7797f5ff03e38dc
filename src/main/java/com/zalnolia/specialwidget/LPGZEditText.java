/*
 * Wraps a multi-line EditText as a Component. initRealView builds the inner MyEditText, and mouldH
 * then fills it from the component's properties and CSS style, so mouldH must run after
 * initRealView because it casts realView_ to MyEditText. The inner view shows a clear icon at its
 * right edge while it has focus and non-blank text, and it wipes the text when that icon is
 * tapped. It also copies every text change into the component's "value" property.
 */
package com.zalnolia.specialwidget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.dalvanor.sme.EMPView;
import com.dalvanor.sme.R;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

public class LPGZEditText extends Component {

	Bitmap contactsImg_;

	int limmit_;

	String otherContacts_;

	String sendName_;

	Paint paint_;

	int width_, height_;

	boolean ismove_ = false;
	int maxSize_;
	int xDown, yDown;

	EMPView empView;

	boolean isContacts_;

	@Override
	public void initRealView(Activity activity, String text) {
		super.initRealView(activity, text);
		realView_ = new MyEditText(activity, text);

	}

	@Override
	public void mouldH() throws Exception {
		super.mouldH();

		MyEditText et = (MyEditText) realView_;
		String width = fixedPX(cssStyle_.getProperty("width"));
		String height = fixedPX(cssStyle_.getProperty("height"));
		String maxl = getPropertyByName("maxleng");

		// Setting content here fires onTextChanged, so the "value" property is filled from it at
		// once. The clear icon stays hidden because the focus flag is still false.
		if (property_ != null) {
			String v = (String) property_.get("content");
			if (!TextUtils.isEmpty(v)) {
				et.setText(v);
			}
			String value = (String) property_.get("hold");
			if (!TextUtils.isEmpty(value)) {
				et.setHint(value);
			}

		}

		// A missing width or height falls back to 300 by 150, and a missing maxleng falls back to
		// 250. A non-numeric value makes Integer.valueOf or parseInt throw out of mouldH.
		if (width != null) {
			width_ = Integer.valueOf(width);
		} else
			width_ = 300;
		if (height != null)
			height_ = Integer.valueOf(height);
		else
			height_ = 150;
		if (!TextUtils.isEmpty(maxl))
			maxSize_ = Integer.parseInt(maxl);
		else
			maxSize_ = 250;

		// 等比例换算
		width_ = Utils.getScaledValueX(width_);
		// Both sizes are scaled with the X factor, but only the scaled width is applied to the
		// view here.
		height_ = Utils.getScaledValueX(height_);
		et.setWidth(width_);

		et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				maxSize_), });
		et.setTextSize(16);
		et.setGravity(Gravity.TOP | Gravity.LEFT);
		et.setSingleLine(false);
		et.setBackgroundColor(android.graphics.Color.TRANSPARENT);

	}

	public class MyEditText extends EditText implements TextWatcher,
			CompositedComponent, View.OnFocusChangeListener {

		private Drawable mClearDrawable;
		private boolean hasFoucs;

		public MyEditText(Context context, AttributeSet attrs) {
			this(context, attrs, android.R.attr.editTextStyle);

		}

		public MyEditText(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);

		}

		/**
		 * Only this constructor runs init and records the context as empView, so the context must
		 * be an EMPView or the cast throws.
		 */
		public MyEditText(Context context, String text1) {
			super(context);
			empView = (EMPView) context;
			init();
		}

		private void init() {
			if (mClearDrawable == null) {
				mClearDrawable = getResources().getDrawable(R.drawable.clear);
			}
			mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(),
					mClearDrawable.getIntrinsicHeight());
			setClearIconVisible(false);
			setOnFocusChangeListener(this);
			addTextChangedListener(this);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Pressing clears the hint, and nothing restores it on release.
				setHint("");
				break;

			case MotionEvent.ACTION_UP:
				if (getCompoundDrawables()[2] != null) {
					// This is true when the touch lies over the right compound drawable. For
					// example, with width 300, total right padding 50 and plain right padding 10,
					// x must fall between 250 and 290.
					boolean touchable = event.getX() > (getWidth() - getTotalPaddingRight())
							&& (event.getX() < ((getWidth() - getPaddingRight())));
					if (touchable) {
						this.setText("");
					}
				}
				break;
			}
			return super.onTouchEvent(event);
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			this.hasFoucs = hasFocus;
			if (hasFocus) {
				setClearIconVisible(getText().toString().trim().length() > 0);
			} else {
				setClearIconVisible(false);
			}
		}

		protected void setClearIconVisible(boolean visible) {
			// Every show or hide also stores this view in the static EMPView.lpsv_, so that field
			// holds whichever edit text last toggled its icon.
			EMPView.lpsv_ = this;
			Drawable right = visible ? mClearDrawable : null;
			setCompoundDrawables(null, null, right, null);

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			if (hasFoucs) {
				String editTextString = new String(s.toString());
				setClearIconVisible(editTextString.trim().length() > 0);
			}
			setPropertyByName("value", getText().toString());

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public void afterTextChanged(Editable s) {}

		@Override
		public Component composited() {
			return LPGZEditText.this;
		}

	}

	static Drawable clearDrawable;

}
