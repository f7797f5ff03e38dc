/*
 * Wraps an EditText subclass as a Component. initRealView builds the inner MyLPTextField, whose
 * constructor reads the maxleng, value and style properties to set a length limit, the first text
 * and a key listener for digits, dates or phone numbers. mouldH then paints a rounded background
 * bitmap sized to width_ and height_, takes the alignment from CSS text-align or the align
 * property, and sets the hint from "hold". The inner view passes focus, blur and change events to
 * the outer component's onClick using script names held in properties. While its window is visible
 * it copies typed text back into "value". Date fields open a bottom dialog with a date picker on
 * touch, limited by a shared last-click time.
 */
package com.zalnolia.tools.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.method.DateKeyListener;
import android.text.method.DialerKeyListener;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalnolia.tools.utils.Utils;

import java.util.Calendar;
import java.util.TimeZone;

import unnamed.DatePickerDismissListener;

public class LPTextField extends Component {
	
	/**
	 * Parses the "constraint" attribute as an int; a non-numeric value, or null, makes
	 * Integer.parseInt throw NumberFormatException, so the result is -1.
	 */
	public int constraint() {
		try {
			return Integer.parseInt(getAttribute("constraint"));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	@Override
	public String getContentText() {
		// Reads the live text of the inner view, and turns a null Editable into "" so callers
		// never get null.
		Editable editable = ((MyLPTextField) realView_).getText();
		return editable != null ? editable.toString() : "";
	}
	
	@Override
	public void initRealView(Activity activity, String address) {
		super.initRealView(activity, address);
		// The MyLPTextField constructor already reads maxleng, value and style, so those
		// properties are applied while the view is being built.
		this.realView_ = new MyLPTextField(activity, address);
		int normalPadding= Utils.getScaledValueX(5.0f);
		((EditText)realView_).setPadding(normalPadding, 0, 0, 0);
		// Has to run after realView_ is assigned, because setTransformationMethod casts realView_
		// to MyLPTextField.
		isPassWord();
	}
	
	/**
	 * Masks the input only when the type property is exactly "password"; any other type, or none,
	 * leaves the transformation as it is.
	 */
	public void isPassWord(){
		String type=getPropertyByName("type");
		if ((type!=null)&&type.equals("password")) {
			setTransformationMethod(new PasswordTransformationMethod());
		}
	}
	
	/**
	 * Returns 0 when property_ is null or has no "maxleng"; a non-numeric value throws
	 * NumberFormatException. The constructor installs a length filter only for values above 0, so
	 * 0 means no limit.
	 */
	public int maxLeng(){
		if (property_!=null) {
			String maxValue = (String) property_.get("maxleng");
			if (maxValue != null) {
				return Integer.parseInt( maxValue);
			}
		}
		return 0;
	}
	
	public void setMaxLeng(int maxLength) {
		String.valueOf(maxLength);
	}
	
	/**
	 * Returns -1 when "minleng" is missing or not a number, because the parse exception is
	 * swallowed.
	 */
	public int minLeng(){
		String minLengStr = (String) property_.get("minleng");
		int minLeng = -1;
		try {
			minLeng = Integer.parseInt(minLengStr);
		} catch (Exception e) {}
		return minLeng ;
	}
	
	/**
	 * 计算不同状态颜色、边框
	 */
	@Override
	public void mouldH() throws Exception {
		super.mouldH() ;
		// Without a real view there is nothing to style, so the method stops once the superclass
		// work is done.
		if (realView_ == null)
			return;
		EditText textorigin = (MyLPTextField) realView_;

		// 图片边框
		String border = getPropertyByName("border");
		String alighn = null ;
		// 圆角矩形
		if(!"0".equals(border)){
			setBackgroundDrawable(new BitmapDrawable(createRoundedBitmap("",true)));
		}
		alighn = getPropertyByName("align");
		// css样式
		if(cssStyle_!=null){
			// 有背景色
			if(cssStyle().cssText!=null&&cssStyle().cssText.indexOf("background-image")<cssStyle().cssText
					.indexOf("background-color")){
				String bg = cssStyle_.getProperty("background-color") ; 
				if(bg!=null&&!bg.equals("")){
					// With border "1" createRoundedBitmap ignores bg and draws the white fill with
					// an outline; the colour is only used as the drawing-cache background. Border
					// values other than "1" or "0" keep the earlier background.
					if("1".equals(border)){
						setBackgroundDrawable(new BitmapDrawable(createRoundedBitmap(bg,true)));
						realView_.setDrawingCacheBackgroundColor(Color.parseColor(bg));
					}else if("0".equals(border)) {
						setBackgroundDrawable(new BitmapDrawable(createRoundedBitmap(bg,false)));
						realView_.setDrawingCacheBackgroundColor(Color.parseColor(bg));
					}
				}
			}else if(cssStyle().cssText!=null&&cssStyle().cssText.indexOf("background-image")>cssStyle().cssText.indexOf("background-color")){
				setBackgroundDrawableByCssStyle() ;
			}
			//对齐方式
			alighn = cssStyle_.getProperty("text-align");
			// 如果css样式中没有，就用属性中的
			if(alighn==null||alighn.equals("")) {
				alighn = getPropertyByName("align");
			}
		}
		// Only "right" and "center" change the gravity, compared without regard to case; other
		// values keep the current gravity.
		if (alighn.equalsIgnoreCase("right")) {
			this.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
		}else if (alighn.equalsIgnoreCase("center")) {
			this.setGravity(Gravity.CENTER);
		}
		textorigin.setHint(getPropertyByName("hold"));
		
	}
	/**
	 * Draws into a new ARGB bitmap of width_ by height_; both must be positive, since
	 * Bitmap.createBitmap rejects zero sizes. All eight radii (x and y for each corner) are 10.
	 * The rectangle is inset by 1 on the left, top and right and by 2 at the bottom, so width_ 200
	 * and height_ 40 give RectF(1, 1, 199, 38). When flag is false the shape is filled with bg.
	 * When flag is true it is filled white, then stroked in black at width 0.5; by then the path
	 * holds the same rectangle twice.
	 */
	private Bitmap createRoundedBitmap(String bg,boolean flag) {
		float[] outerRadii = new float[8];	
		for(int i=0;i<outerRadii.length;i++) {
			outerRadii[i]=10f;
		}
		Bitmap output = Bitmap.createBitmap(
				width_,  height_,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint  = new Paint();
		paint.setAntiAlias(true);
		Path outerpath = new Path();
		if(!flag) {
			paint.setColor(Color.parseColor(bg));
		} else {
			paint.setColor(Color.WHITE);
			outerpath.addRoundRect(new RectF(1, 1, width_-1, height_-2 ),
					outerRadii, Path.Direction.CW); 
			canvas.drawPath(outerpath, paint);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(0.5f);
		}
		outerpath.addRoundRect(new RectF(1, 1, width_-1, height_-2 ),
				outerRadii, Path.Direction.CW); 
		canvas.drawPath(outerpath, paint);
		return output;
	}
	
	public void setTransformationMethod(PasswordTransformationMethod passwordTransformationMethod) {
		((MyLPTextField)realView_).setTransformationMethod(passwordTransformationMethod);
	}
	/**
	 * A non-static inner class, so it reads and writes the enclosing LPTextField's properties
	 * directly.
	 */
	public class MyLPTextField extends EditText implements CompositedComponent {
		
		private Activity activity;
	    /**
	     * Set by onWindowVisibilityChanged; while it is false, text changes are not copied into
	     * the value property.
	     */
	    private boolean visible;
	    /**
	     * Set by formatDate. It stops the copy of text back into "value" and makes a touch open
	     * the date dialog.
	     */
	    public boolean isDateField_;
		
		public MyLPTextField (Context context, String text) {
			super(context);
			activity=(Activity)context;
			int maxLength=maxLeng();
			if(maxLength>0){
				setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
			}
			setFocusable(true);  
			setFocusableInTouchMode(true);
			// visible is still false here, so the onTextChanged this causes does not write the
			// text back to "value".
			setText(getPropertyByName("value").toString());
			// For a 'date' format this calls formatDate, which replaces the text set on the
			// previous line.
			applyInputFormat(getPropertyByName("style"));
			setSingleLine();
		}
		
		/**
		 * Builds the year, then the month and day padded to two digits, in the GMT+8 zone; month 3
		 * and day 7 give the suffix "0307". Calendar.MONTH counts from 0, hence the +1.
		 */
		private String getCurrentDate() {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			StringBuilder sb = new StringBuilder();
			sb.append(year);
			if (month < 10) {
				sb.append("0");
				sb.append(month);
			} else {
				sb.append(month);
			}
			if (day < 10) {
				sb.append("0");
				sb.append(day);
			} else {
				sb.append(day);
			}
			return sb.toString();
		}

		/**
		 * Marks the field as a date field and makes it unfocusable, so touching it opens the
		 * picker dialog instead of the keyboard. It then converts the value between the dashed and
		 * compact forms according to showFormat.
		 */
		void formatDate(){
			isDateField_ = true;
			setFocusable(false);
			
			// 切换日期格式
			String dateValue = getPropertyByName("value").trim();
			if (dateValue.length()>0){
				String showFormat = getPropertyByName("showFormat") ;
				StringBuffer newDate = new StringBuffer() ;
				if (dateValue.contains("-")){// 2012-01-01 -> 20120101
					// Dashes are removed only when showFormat is set and has no dash; an empty
					// showFormat keeps the dashed value.
					if (!showFormat.equals("")&&!showFormat.contains("-"))
					{
						newDate.append(dateValue.replace("-", "")) ;
						dateValue = newDate.toString() ;
					}
				}else{// 20120101 -> 2012-01-01
					if (showFormat.equals("")||(showFormat.contains("-"))){
						// Dashes are added only to a value of exactly 8 characters, split 4-2-2,
						// so "abcdefgh" becomes "abcd-ef-gh"; other lengths stay as they are.
						if (dateValue.length()==8) {
							newDate.append(dateValue.substring(0 ,4)).append("-").append(dateValue.substring(4 ,6)).append("-").append(dateValue.substring(6)) ;
							dateValue = newDate.toString() ;
						}
					}
				}
				setText(dateValue) ;
			} else {
				// An empty value becomes today's date in the compact form, whatever showFormat
				// says.
				setText(this.getCurrentDate());
			}
		}
		
		/**
		 * Only the first semicolon splits the style, so any later declarations stay in lastHalf.
		 * The first half is checked before the second, and in each part the first of 'n', 'N',
		 * 'date' and 'phone' that is found wins. For "color:red; -wap-input-format:'N'" the marker
		 * is only in lastHalf, so DigitsKeyListener(true,false) is set, allowing a sign but no
		 * decimal point. 'n' allows a decimal point but no sign.
		 */
		void applyInputFormat(Object o){
			if(o!=null){
				String style=(String)o;
				int firstSemicolmnPos = style.indexOf(";");
				if (firstSemicolmnPos >= 0) {
					String firstHalf = style.substring(0, firstSemicolmnPos).trim();
					String lastHalf  = style.substring(firstSemicolmnPos + 1).trim();
					if (firstHalf.indexOf("-wap-input-format") != -1) {
						if(firstHalf.indexOf("'n'")!=-1){ 
							setKeyListener(new DigitsKeyListener(false,true));
						}else if(firstHalf.indexOf("'N'")!=-1){ 
							setKeyListener(new DigitsKeyListener(true,false));
						}else if(firstHalf.indexOf("'date'")!=-1){ 
							formatDate();
							setKeyListener(new DateKeyListener());
						}else if(firstHalf.indexOf("'phone'")!=-1){ 
							setKeyListener(new DialerKeyListener());
						}
					}else if (lastHalf.indexOf("-wap-input-format") != -1) {
						if(lastHalf.indexOf("'n'")!=-1){
							setKeyListener(new DigitsKeyListener(false,true));
						}else if(lastHalf.indexOf("'N'")!=-1){ 
							setKeyListener(new DigitsKeyListener(true,false));
						}else if(lastHalf.indexOf("'date'")!=-1){ 
							formatDate();
							setKeyListener(new DateKeyListener());
						}else if(lastHalf.indexOf("'phone'")!=-1){ 
							setKeyListener(new DialerKeyListener());
						}
					}
				}else{
					if (style.indexOf("-wap-input-format") != -1) {
						if(style.indexOf("'n'")!=-1){
							setKeyListener(new DigitsKeyListener(false,true));
						}else if(style.indexOf("'N'")!=-1){
							setKeyListener(new DigitsKeyListener(true,false));
						}else if(style.indexOf("'date'")!=-1){
							formatDate();
							setKeyListener(new DateKeyListener());
						}else if(style.indexOf("'phone'")!=-1){
							setKeyListener(new DialerKeyListener());
						}
					}
				}
			}
		}

		@Override
		public Component composited() {
			return LPTextField.this;
		}

		/**
		 * Stacks a dismiss button above an LPDateFieldView in a vertical layout and shows it in a
		 * Dialog pinned to the bottom at full width. The dialog uses the popupAnimation style for
		 * both its theme and its window animation.
		 */
		protected void onCreateSelectDialog(final Activity masterActivity) {    
			   LinearLayout viewHost = new LinearLayout(this.getContext());
			   LPDateFieldView dateField = new LPDateFieldView(activity, LPTextField.this);
			   Button dialogDismiss = new Button(this.getContext());
			   dialogDismiss.setBackgroundResource(Utils.getResourcesId(this.getContext(), 
					   "hidden", "drawable"));
			   dateField.setBackgroundResource(Utils.getResourcesId(this.getContext(), 
					   "datebg", "drawable"));
			   viewHost.addView(dialogDismiss);
			   viewHost.addView(dateField);
			   viewHost.setOrientation(LinearLayout.VERTICAL);
			   viewHost.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
					   LinearLayout.LayoutParams.WRAP_CONTENT));
			   viewHost.setGravity(Gravity.CENTER_VERTICAL);
			   int animationId = Utils.getResourcesId(masterActivity, "popupAnimation", "style");
			   Dialog viewDialog = new Dialog(masterActivity, animationId);
			   viewDialog.setContentView(viewHost);
			   viewDialog.setCancelable(true);  
			   Window dialogWindow = viewDialog.getWindow();
			   dialogWindow.setWindowAnimations(animationId);
			   dialogWindow.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM);
			   dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, 
					   WindowManager.LayoutParams.WRAP_CONTENT);
			   
			   // Showing a dialog for a finishing activity can fail, so in that case it is built
			   // but not shown.
			   if (!masterActivity.isFinishing()) {
				   viewDialog.show();
			   }

			   // The dismiss listener is attached after show(); it still works because clicks can
			   // only come later.
			   dialogDismiss.setOnClickListener(new DatePickerDismissListener(this,viewDialog));
		   }

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
		}

		@Override
		protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
			// On gaining focus the onFocus script runs, and on losing it the onBlur script runs,
			// each only if it is non-empty; both run before the superclass handles focus.
			if(focused){
				String onfocus = LPTextField.this.getPropertyByName("onFocus");
				if(onfocus!=null&&!"".equals(onfocus)){
					LPTextField.this.onClick(onfocus);
				}
			}else {
				String onblur = LPTextField.this.getPropertyByName("onBlur");
				if(onblur!=null&&!"".equals(onblur)){
					LPTextField.this.onClick(onblur);
				}
			}
			super.onFocusChanged(focused,direction, previouslyFocusedRect);
		}

		@Override
		protected void onTextChanged(CharSequence s, int start, int lengthBefore, int lengthAfter) {
			super.onTextChanged(s, start, lengthBefore, lengthAfter);
			// Date fields and views whose window is hidden do not copy their text back into
			// "value".
			if(!isDateField_ && visible){
				setPropertyByName("value",String.valueOf(s)==null?"":String.valueOf(s));
			}
			String onchange = LPTextField.this.getPropertyByName("onchange");
			// onchange runs when characters are removed or added: typing one character into an
			// empty field gives lengthBefore 0 and lengthAfter 1, so it fires.
			boolean stringChanged = lengthBefore != 0;
			boolean sendOnValueChanged = lengthAfter != 0;
			if(onchange!=null&&!"".equals(onchange)&&(stringChanged||sendOnValueChanged)){
				LPTextField.this.onClick(onchange);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:	
		    	// A touch on a date field is throttled through the static LASTCLICKTIME. If
		    	// jetLag_ were 500, a second touch 300 ms after the first returns false and opens
		    	// no dialog. A negative gap, after the clock moves back, only resets the time and
		    	// lets the dialog open.
		    	if (isDateField_) {
		    		long currentTime = System.currentTimeMillis();
		    		long quickTime = currentTime - LPTextField.LASTCLICKTIME;
		    		if (quickTime < 0) {
		    			LPTextField.LASTCLICKTIME = currentTime;
		    		} else if (quickTime < LPTextField.this.jetLag_ ) {
		    			LPTextField.LASTCLICKTIME = currentTime;
		    			return false;
		    		} else {
		    			LPTextField.LASTCLICKTIME = currentTime;
		    		}
					onCreateSelectDialog(activity);
				}
				// The press position is kept so ACTION_MOVE can pass both y values to moveY.
				yDown_ = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				moveY(yDown_, event.getY());
				break;
			default:
				super.onTouchEvent(event);
				break;
			}
			return super.onTouchEvent(event);
		}

		@Override
		protected void onWindowVisibilityChanged(int visibility) {
			// Only View.VISIBLE counts as visible; INVISIBLE and GONE both turn off the copy of
			// text into "value".
			visible =  (visibility==View.VISIBLE);
			super.onWindowVisibilityChanged(visibility);
		}
		
	}

}
