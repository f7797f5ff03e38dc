/*
 * A multi-line text area: initRealView creates an inner EditText whose constructor reads the
 * "cols", "rows" and "maxleng" properties, and mouldH later sizes it in pixels, paints a rounded
 * bordered background, applies alignment and loads its starting text from the "hold" property.
 * mouldH reads the column and row counts stored by that constructor, so initRealView must run
 * first. The inner view cannot take focus; its touch code keeps the parent from intercepting a
 * gesture and passes vertical drags to moveY.
 */
package com.zalnolia.specialwidget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dalvanor.sme.CGBUtils;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

import java.util.Random;

public class LPTextArea extends Component {
	private String hint_;
	@Override
	public String getContentText() {
		// The cast needs realView_ to have been built by initRealView; a null Editable yields "".
		MyLPTextArea temp=((MyLPTextArea)realView_);
			Editable text = temp.getText();
			return text != null ? text.toString() : "";

	}
	/**
	 * Returns 0 when there is no property map or no "maxleng" entry; a non-numeric value throws
	 * NumberFormatException to the caller.
	 */
	public int maxLeng(){
		int maxLength = 0;
		if (property_ != null){
			String maxSize = (String)property_.get("maxleng");
			if(maxSize != null){
				maxLength = Integer.parseInt(maxSize);
			}
		}
		return maxLength;
	}
	/**
	 * Returns -1 when "minleng" is absent or not an integer, because parseInt throws in both cases
	 * and the catch keeps the default.
	 */
	public int minLeng(){
		String sminleng = (String) property_.get("minleng");
		int minleng = -1;
		try {
			minleng = Integer.parseInt(sminleng);
		} catch (Exception e) {
			
		}
		return minleng;
	}
	@Override
	public void initRealView(Activity activity, String value) {
		super.initRealView(activity, value);
		// The constructor calls maxLeng and getPropertyByName, so properties must be loaded before
		// this point.
		realView_ = new MyLPTextArea(activity, value);
		
	}
	
	@Override
	public void mouldH() throws Exception {
		super.mouldH();
		if (realView_ != null) {
			MyLPTextArea mlpl = (MyLPTextArea) realView_;
			ViewGroup.LayoutParams lp = realView_.getLayoutParams();
			// One column is the measured width of a single CJK glyph; at 20px per glyph and 10
			// cols, the default width is 200px.
			float temp = getPaint().measureText("测");
			int defaultWidth = (int) (temp * (mlpl.clos_));
			// Rows times line height plus a scaled 5-unit margin: 4 rows at 30px give 120px plus
			// that margin.
			int defaultHeight = mlpl.rows_ * mlpl.getLineHeight()
					+ Utils.getScaledValueY(5.0F);
			String cssWidth = null;
			String cssHeight = null;
			String font =null;
			// CSS width and height only block the defaults when present; otherwise width_ and
			// height_ keep their current values.
			if (cssStyle_ != null) {
				cssWidth = cssStyle_.getProperty("width");
				cssHeight = cssStyle_.getProperty("height");
				font = cssStyle_.getProperty("font-size");
				if (TextUtils.isEmpty(cssWidth)) {
					width_ = defaultWidth;
				}
				if (TextUtils.isEmpty(cssHeight)) {
					height_ = defaultHeight;
				}
				if(!TextUtils.isEmpty(font)){
					// The font-size string goes through fixedPX and must then parse as an integer
					// before it is scaled.
					getPaint().setTextSize(CGBUtils.getScaledValue(Integer.parseInt(fixedPX(font))));
				}
			} else {
				width_ = defaultWidth;
				height_ = defaultHeight;
			}
			// Sizes are settled before makeBack because the bitmap is created at width_ by
			// height_.
			lp.height = height_;
			lp.width = width_;
			setLayoutParams(lp);
			String border = getPropertyByName("border");
			// Any border value other than "0", including a missing one, gets the drawn background.
			if (!"0".equals(border)) {
				BitmapDrawable bitdraw = new BitmapDrawable(makeBack("",true));
				setBackgroundDrawable(bitdraw);
			}
			String align = getPropertyByName("align");
			if (cssStyle_ != null) {
				String alignTemp = cssStyle_.getProperty("text-align");
				if (alignTemp != null && !alignTemp.equals("")) {
					align = alignTemp;
				}
			}
			// A non-empty CSS text-align overrides the "align" property; any other value keeps the
			// TOP|LEFT gravity set in the constructor.
			if (align.equalsIgnoreCase("right")) {
				setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			}else if (align.equalsIgnoreCase("center")) {
				setGravity(Gravity.CENTER);
			}
			
			hint_ = getPropertyByName("hold");
			// The "hold" value becomes real text, not an Android hint, so getContentText returns
			// it.
			mlpl.setText(hint_);
			try {
				String tempStr = getContentText();
				// "^" turns into a newline and the quote entities into curly quotes; the layout is
				// reset because the line count can change.
				if (tempStr != null && (tempStr.contains("^") || tempStr.contains("&ldquo;")|| tempStr.contains("&rdquo;"))) {
					mlpl.setText(tempStr.replace("^", "\n").replaceAll("&ldquo;", "“").replaceAll("&rdquo;", "”"));
					reSetTextViewLayoutParams();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public class MyLPTextArea extends EditText implements CompositedComponent{
		private boolean isWindowVisiable_;
		private final int ID = new Random().nextInt();
		private Activity activity_;
		private int clos_;
		private int rows_;
		public MyLPTextArea(Context context,String value) {
			super(context);
			activity_ = (Activity) context;
			int maxSize = maxLeng();
			if (maxSize>0){
				setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxSize)});
			}
			setGravity(Gravity.TOP | Gravity.LEFT);
			setFocusable(false);
			setFocusableInTouchMode(false);
			setLongClickable(false);
			try {
				// Missing or non-numeric cols and rows fall back to 10 and 4.
				clos_ = Integer.parseInt(getPropertyByName("cols"));
			} catch (Exception e) {
				clos_ = 10;
				Utils.printException(e);
			}
			setEms(clos_);
			try {
				rows_ = Integer.parseInt(getPropertyByName("rows"));
			} catch (Exception e) {
				rows_ = 4;
				Utils.printException(e);
			}
			setLines(rows_);
			
			setId(ID);
			// Keep the parent from intercepting touches until the finger is lifted
			setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(v.getId()==ID){
						v.getParent().requestDisallowInterceptTouchEvent(true);
						switch (event.getAction() & MotionEvent.ACTION_MASK) {
			                case MotionEvent.ACTION_UP:
			                    v.getParent().requestDisallowInterceptTouchEvent(false);
			                    break;
						}
					}
					// Returning false lets the event continue on to onTouchEvent.
					return false;
				}
			});
			
		};
		@Override
	    public boolean onTouchEvent(MotionEvent event) {
	        // ACTION_DOWN stores the Y position and ACTION_MOVE sends it to moveY together with
	        // the current Y; every event is then passed to EditText in the return.
	        switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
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
		public Component composited() {
			return LPTextArea.this;
		}
		@Override
		protected void onDraw(Canvas canvas) {

			super.onDraw(canvas);
		}
		
	}
	/**
	 * All eight corner radii are 10, and the rectangle is inset 1px on the left, top and right and
	 * 2px at the bottom. Border mode fills it white and then strokes a 0.5px black outline; the
	 * other mode fills it once with bgColor.
	 */
	private Bitmap makeBack(String bgColor,boolean isOnlyBorder){
		float []radii = new float[8];
		for (int i = 0; i < radii.length; i++) {
			radii[i] = 10;
		}
		Bitmap bimtmp = null;
		bimtmp = Bitmap.createBitmap(width_, height_, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bimtmp);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Path path = new Path();
		if(!isOnlyBorder){
			paint.setColor(Color.parseColor(bgColor));
				
		}else {
			paint.setColor(Color.WHITE);
			path.addRoundRect(new RectF(1, 1,
					width_ - 1, height_ - 2), radii,
					Path.Direction.CW);
			canvas.drawPath(path, paint);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(0.5f);
		}
		// In border mode the path already holds the first rectangle, so the stroke traces the same
		// outline over the white fill.
		path.addRoundRect(new RectF(1, 1,
				width_ - 1, height_ - 2), radii,
				Path.Direction.CW);
		canvas.drawPath(path, paint);
		return bimtmp;
	}
}
