/*
 * Multi-line text input with a fixed measured size, a length cap and a right-hand clear icon that
 * shows only while the field is focused and non-empty. mouldH reads the css size and widget
 * properties, scales the size and configures the EditText. MyEditText handles touch itself: drags
 * scroll the content, and a tap within 10 px may show the soft keyboard and clears the text when
 * it lands on the icon. Every text change is written back as the "value" property.
 */
package com.zalnolia.specialwidget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.dalvanor.sme.EMPView;
import com.dalvanor.sme.R;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

public class LPEditTextView extends Component {

	/**
	 * Down position and a drag flag for the current gesture.
	 */
	int xDown;
	int yDown;
	boolean ismove_ = false;
	
	@Override
	public void initRealView(Activity paramActivity, String paramString) {
		super.initRealView(paramActivity, paramString);
		realView_ = new MyEditText(paramActivity,paramString);
	}

	/**
	 * Set by mouldH and read by onMeasure and the icon hit test; the defaults are 300x150 before
	 * scaling.
	 */
	int width_;
	int height_;
	int maxSize_;
	int limmit_;
	boolean isContacts_;
	String otherContacts_;
	String sendName_;
	Bitmap contactsImg_;

	@Override
	public void mouldH() throws Exception {
		super.mouldH();
		// The cast holds because initRealView always creates a MyEditText.
		MyEditText met = (MyEditText) realView_;

		String width = fixedPX(cssStyle_.getProperty("width"));
		String height = fixedPX(cssStyle_.getProperty("height"));
		String maxSize = getPropertyByName("maxleng");
		String limmit = getPropertyByName("limmit");
		String isContacts = getPropertyByName("contacts");
		String otherContacts = getPropertyByName("otherContacts");
		String isSendname = getPropertyByName("sendname");

		

		if (property_ != null) {
			String value = (String) property_.get("content");
			if (!TextUtils.isEmpty(value))
				met.setText(value);
			
			String hold = (String) property_.get("hold");
			if (!TextUtils.isEmpty(hold))
				met.setHint(hold);
		}
		if (width != null) {
			// fixedPX output is parsed as an integer; a non-numeric value throws
			// NumberFormatException.
			width_ = Integer.valueOf(width);
		} else {
			width_ = 300;
		}
		if (height != null) {
			height_ = Integer.valueOf(height);
		} else {
			height_ = 150;
		}
		if (!TextUtils.isEmpty(maxSize)) {
			maxSize_ = Integer.parseInt(maxSize);
		} else {
			// The default cap is 250 characters, applied below through LengthFilter.
			maxSize_ = 250;
		}
		if (!TextUtils.isEmpty(limmit)) {
			limmit_ = Integer.parseInt(limmit);
		} else {
			limmit_ = 20;
		}
		if (isContacts != null && isContacts.equals("true")) {
			isContacts_ = true;
		}
		// Reads isContacts, not isSendname, so sendname applies only when contacts is "true".
		if (isSendname != null && "true".equals(isContacts)) {
			sendName_ = isSendname;
		}
		if (!TextUtils.isEmpty(otherContacts)) {
			otherContacts_ = otherContacts;
		}
		if (!TextUtils.isEmpty(otherContacts)) {
			otherContacts_ = otherContacts;
		}
		width_ = Utils.getScaledValueX(width_);
		height_ = Utils.getScaledValueX(height_);

		met.setWidth(width_);
		met.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxSize_) });
		met.setTextSize(16);
		met.setGravity(Gravity.LEFT | Gravity.TOP);
		// The field starts with the blank icon; onDraw switches icons after that.
		met.showOneClear(false);
		met.setSingleLine(false);
		met.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
	}

	public class MyEditText extends EditText implements CompositedComponent {

		public MyEditText(Context context,String modelFileName) {
			super(context);
			// The context must be an EMPView, or the cast throws ClassCastException.
			empView = (EMPView) context;
			try {
				// The icons are static, so every instance shares them; a missing resource is
				// logged, and showOneClear loads the icon again later.
				clearDrawable = getResources().getDrawable(R.drawable.clear);
				blankDrawable = getResources().getDrawable(R.drawable.blank);
			} catch (Resources.NotFoundException e) {
				Utils.printException(e);
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The measure specs are ignored, so the size is exactly what mouldH set.
			setMeasuredDimension(width_, height_);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			paint_ = new Paint();
			paint_.setTextSize(Utils.getScaledValueX(15.0F));
			paint_.setAntiAlias(true);
			
			if(isFocused()&&getText().length()>0){
				showOneClear(true);
			}else{
				showOneClear(false);
			}
			try {
				super.onDraw(canvas);
			} catch (StackOverflowError se) {
				// A StackOverflowError during drawing is caught and a new draw is requested.
				this.invalidate();
				se.printStackTrace();
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int touchEvent = event.getAction();
			int x = (int) event.getX();
			int y = (int) event.getY();
			boolean oneClear = false;
			// touch lies on the clear icon at the right edge
			if(x>width_*4/5&&x<width_&&
					y>height_/2-clearDrawable.getMinimumHeight()&&
					y<height_/2+clearDrawable.getMinimumHeight()){
				oneClear= true;
			}
			
			switch (touchEvent) {
			case MotionEvent.ACTION_DOWN:
				// Text is cleared only by the oneClear check on up.
				xDown = (int) event.getX();
				yDown = (int) event.getY();
				ismove_ = false;
				hasMoved_ = getScrollY();
				EMPView.lpsv_ = this;
				setFocus(true);
				break;

			case MotionEvent.ACTION_UP:
				int xUp = (int) event.getX();
				int yUp = (int) event.getY();
				if (Math.abs(xUp - xDown) <= 10 && Math.abs(yUp - yDown) <=10) {
					// A tap shows the keyboard only if the latest move left distance_ non-zero.
					scrollTo(0, y - yDown);
					if(distance_!=0&&!ismove_)
						empView.showSoft();
					if(oneClear){
						setText("");
					}
						
					EMPView.lpsv_ = null;
					hasMoved_ = getScrollY();

				} else {
					ismove_ = true;
					return super.onTouchEvent(event);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// The text follows the finger from the scroll the drag started at.
				distance_ = yDown - y;
				scrollTo(0, distance_+hasMoved_);
				break;
			
			}
			return super.onTouchEvent(event);
		}
		
		/**
		 * distance_ is the finger offset from the last move; hasMoved_ is the scroll Y when the
		 * gesture began or after the last tap.
		 */
		public int distance_ = 0;
		public int hasMoved_ = 0;
		/**
		 * The icon bounds are set to its minimum size because setCompoundDrawables uses the bounds
		 * as given.
		 */
		public void showOneClear(boolean show){
			if(show){
				if (clearDrawable==null) {
					clearDrawable = getResources().getDrawable(R.drawable.clear);
					
				}
				clearDrawable.setBounds(0,0,
						clearDrawable.getMinimumWidth(),
						clearDrawable.getMinimumHeight());	
				setCompoundDrawables(null, null, clearDrawable,null);
				setCompoundDrawablePadding(10);
			}else{
				if (blankDrawable == null) {
					blankDrawable = getResources().getDrawable(R.drawable.blank);
				}
				blankDrawable.setBounds(0,0,
						blankDrawable.getMinimumWidth(),
						blankDrawable.getMinimumHeight());
				setCompoundDrawables(null, null, blankDrawable,null);
				setCompoundDrawablePadding(10);
			}
		}

		@Override
		public Component composited() {
			return LPEditTextView.this;
		}
		public   String getContentText(){	
			return super.getText().toString();
		}
		/**
		 * Each edit, including setText in mouldH and the clear on tap, copies the text into the
		 * "value" property.
		 */
		@Override
		protected void onTextChanged(CharSequence text, int start,
				int lengthBefore, int lengthAfter) {
			super.onTextChanged(text, start, lengthBefore, lengthAfter);
			  
			setPropertyByName("value", getText().toString());
		}
	}
	
	Paint paint_;
	EMPView empView;
	static Drawable clearDrawable;
	static Drawable blankDrawable;
}
