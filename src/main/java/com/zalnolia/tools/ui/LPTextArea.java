/*
 * Implements a multi-line text input whose EditText is configured from component properties:
 * length limit, initial text, key listener from the style, and cols and rows. While the window is
 * visible, typed text is written back to "value", and changes and focus moves trigger the
 * onchange, onFocus and onBlur actions through onClick. mouldH returns at once if initRealView has
 * not built the view. Otherwise it sets the view size from CSS width and height, or from defaults
 * based on cols and rows. It then picks a rounded background bitmap from the "border" property and
 * the order of background keys in the CSS text, and applies alignment and the hint.
 */
package com.zalnolia.tools.ui;

import android.app.Activity;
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
import android.text.TextUtils;
import android.text.method.DialerKeyListener;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zalnolia.tools.utils.Utils;

import java.util.Random;

import unnamed.TextAreaTouchListener;

public class LPTextArea extends Component {
	public class MyLPTextArea extends EditText implements CompositedComponent {
		@Override
		public Component composited() {
			return LPTextArea.this;
		}
		private int cols, rows;
		private boolean windowVisible;
		private Activity activity;

		/**
		 * Each instance picks one random id, applies it with setId at the end of the constructor,
		 * and exposes it through getViewId.
		 */
		private final int viewId = new Random().nextInt();


		public MyLPTextArea(Context context, String title) { 
			super(context);
			activity = (Activity) context;
			// maxLeng returns 0 when "maxleng" is absent, and 0 or less adds no length filter.
			int maxLength = maxLeng();
			if (maxLength > 0) {
				setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						maxLength) });// 设置长度最大值
			}
			setFocusable(true);
			setFocusableInTouchMode(true);
			setText(getPropertyByName("value").toString());
			applyInputFormat(getPropertyByName("style"));
			// When "cols" or "rows" is missing or not an integer, the view falls back to 10
			// columns (used as ems) and 2 lines; mouldH reuses these numbers for its default size.
			try {
				cols = Integer.parseInt(getPropertyByName("cols"));
			} catch (Exception e) {
				cols = 10;
				Utils.printException(e);
			}
			setEms(cols);
			try {
				rows = Integer.parseInt(getPropertyByName("rows"));
			} catch (Exception e) {
				rows = 2;
				Utils.printException(e);
			}
			setLines(rows);
			setId(viewId);
			this.setOnTouchListener(new TextAreaTouchListener(this));
		}
		
		public static int getViewId(MyLPTextArea address)
		{
			return address.viewId;
		}


		/**
		 * The style is split at the first ';' into a normal part and a focus part. The focus part
		 * is checked only when the normal part lacks -wap-input-format. 'n' allows unsigned
		 * decimals, 'N' signed integers and 'phone' dialer characters, checked in that order with
		 * case-sensitive matching. For example "-wap-input-format:'N';color:red" gives signed
		 * digits.
		 */
		void applyInputFormat(Object styleObj) {
			if (styleObj == null) {
				return;
			}
			String style = (String) styleObj;
			int idx = style.indexOf(";");
			if (idx >= 0) {
				String styleNormal = style.substring(0, idx).trim();
				String styleFocus = style.substring(idx + 1).trim();
				if (styleNormal.indexOf("-wap-input-format") != -1) {
					if (styleNormal.indexOf("'n'") != -1) {
						setKeyListener(new DigitsKeyListener(false, true));
					} else if (styleNormal.indexOf("'N'") != -1) {
						setKeyListener(new DigitsKeyListener(true, false));
					} else if (styleNormal.indexOf("'phone'") != -1) {
						setKeyListener(new DialerKeyListener());
					}
				} else if (styleFocus.indexOf("-wap-input-format") != -1) {
					if (styleFocus.indexOf("'n'") != -1) {
						setKeyListener(new DigitsKeyListener(false, true));
					} else if (styleFocus.indexOf("'N'") != -1) {
						setKeyListener(new DigitsKeyListener(true, false));
					} else if (styleFocus.indexOf("'phone'") != -1) {
						setKeyListener(new DialerKeyListener());
					}
				}
			} else {
				if (style.indexOf("-wap-input-format") != -1) {
					if (style.indexOf("'n'") != -1) {
						setKeyListener(new DigitsKeyListener(false, true));
					} else if (style.indexOf("'N'") != -1) {
						setKeyListener(new DigitsKeyListener(true, false));
					} else if (style.indexOf("'phone'") != -1) {
						setKeyListener(new DialerKeyListener());
					}
				}
			}

		}

		@Override
		protected void onWindowVisibilityChanged(int visibility) {
			// Defaults to false, so the setText in the constructor, which runs before the view is
			// attached, does not write back to "value".
			windowVisible = (visibility == View.VISIBLE);
			super.onWindowVisibilityChanged(visibility); 
		}

		@Override
		protected void onTextChanged(CharSequence text, int start,
				int lengthBefore, int lengthAfter) {
			super.onTextChanged(text, start, lengthBefore, lengthAfter);
			if (windowVisible) {
				setPropertyByName("value", (String.valueOf(text) == null ? ""
						: String.valueOf(text)));
			}
			String href = getPropertyByName("onchange");
			// onchange fires for any edit except one that replaces zero characters with zero
			// characters, and unlike the write-back it does not wait for window visibility.
			boolean textBeforeIsEmpty = lengthBefore == 0;
			boolean textAfterIsEmpty = lengthAfter == 0;
			if (href != null && !"".equals(href)
					&& (!textBeforeIsEmpty || !textAfterIsEmpty)) {
				onClick(href);
			}
		}

		@Override
		protected void onFocusChanged(boolean focused, int direction,
				Rect previouslyFocusedRect) {
			// Focus actions run before the framework's own focus handling.
			if (focused) {
				String titleOnFocus = getPropertyByName("onFocus");
				if (titleOnFocus != null && !"".equals(titleOnFocus)) {
					onClick(titleOnFocus);
				}
			} else {
				String titleOnBlur = getPropertyByName("onBlur");
				if (titleOnBlur != null && !"".equals(titleOnBlur)) {
					onClick(titleOnBlur);
				}
			}
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}

		@Override
		public boolean onTouchEvent(android.view.MotionEvent event) {

			// DOWN records the start Y and MOVE passes start and current Y to moveY; each event
			// also reaches super.onTouchEvent at the end, and that result is returned.
			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				yDown_ = event.getY();

				break;
			case MotionEvent.ACTION_MOVE:
				moveY(yDown_, event.getY());
				break;
			default:
				super.onTouchEvent(event);
			}
			return super.onTouchEvent(event);
		}
		
	}

	public int maxLeng() {
		if (property_ != null) {
			String maxLength = (String) property_.get("maxleng");
			if (maxLength != null) {
				return Integer.parseInt(maxLength);
			}
		}
		return 0;
	}

	/**
	 * Returns -1 when "minleng" is absent or not an integer, because the NumberFormatException
	 * from parseInt is caught.
	 */
	public int minLeng() {
		String minLength = (String) property_.get("minleng");
		int length = -1;
		try {
			length = Integer.parseInt(minLength);
		} catch (Exception e) {
		}
		return length;
	}
	

	/**
	 * Returns -1 when the "constraint" attribute is absent or not numeric.
	 */
	public int constraint() {
		String constraint = this.getAttribute("constraint");
		int consraintInt = -1;
		try {
			consraintInt = Integer.parseInt(constraint);
		} catch (NumberFormatException e) {
			consraintInt = -1;
		}
		return consraintInt;
	}


	@Override
	public String getContentText() {
		// Reads the live EditText contents rather than the "value" property.
		Editable eEditable = ((MyLPTextArea) realView_).getText(); 
		if (eEditable != null) {
			return eEditable.toString();
		}
		return "";
	}


	@Override
	public void initRealView(Activity activity, String title) {
		super.initRealView(activity, title);
		realView_ = new MyLPTextArea(activity, title);
	}

	/**
	 * All eight corner radii are 10, so every corner is rounded by 10 px on both axes. With width_
	 * 200 and height_ 60 the shape spans RectF(1, 1, 199, 58) on a 200×60 bitmap.
	 */
	private Bitmap createBackground(String bakColor, boolean isBorder) {
		int round = 10;
		float[] rect = new float[8];

		for (int i = 0; i < 8; i++) {
			rect[i] = round;
		}

		Bitmap bitmap = Bitmap.createBitmap(width_, height_,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Path path = new Path();
		// With a border, a rounded fill in the given colour (white when none is given) is drawn
		// first, then the same path is drawn again as a 0.5px black stroke; the path holds the
		// rectangle twice, which looks the same.
		if (!isBorder) {
			paint.setColor(Color.parseColor(bakColor));
		} else {
			paint.setColor(TextUtils.isEmpty(bakColor) ? Color.WHITE : Color.parseColor(bakColor));
			path.addRoundRect(new RectF(1f, 1f, width_ - 1,
					height_ - 2), rect, Path.Direction.CW);
			canvas.drawPath(path, paint);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(0.5f);
		}

		path.addRoundRect(new RectF(1f, 1f, width_ - 1,
				height_ - 2), rect, Path.Direction.CW);

		canvas.drawPath(path, paint);

		return bitmap;
	}

	@Override
	public void mouldH() throws Exception {
		super.mouldH();
		if (realView_ == null) {
			return;
		}
		MyLPTextArea textArea = (MyLPTextArea) realView_;
		ViewGroup.LayoutParams params = textArea.getLayoutParams();
		Paint paint = getPaint();
		String align = getPropertyByName("align");
		
		// The default width is one measured wide character times cols; for example a 16 px glyph
		// and 10 cols give 160 px. The height is rows line heights plus a scaled 5.
		int defaultWidth = (int) (paint.measureText("测") * textArea.cols);
		int defaultHeight = textArea.rows * textArea.getLineHeight()+ Utils.getScaledValueY(5.0F);
		String width = null, height = null;
		// With a CSS style, only a dimension the CSS leaves empty is replaced by its default; the
		// other keeps the value width_ or height_ had on entry.
		if (cssStyle_ != null) {
			width = cssStyle_.getProperty("width");
			height = cssStyle_.getProperty("height");
			if(TextUtils.isEmpty(width) )
				width_ = defaultWidth;
			if(TextUtils.isEmpty(height) )
				height_ = defaultHeight;
		}
		else
		{
			width_ = defaultWidth;
			height_ = defaultHeight;
		}
		params.height = height_;
		params.width = width_;
		setLayoutParams(params); // 应用
		String border = getPropertyByName("border");
		// Any border value other than "0", including none, first gets a white rounded background
		// with a thin black outline.
		if(!"0".equals(border)) 
			setBackgroundDrawable(new BitmapDrawable(createBackground("", true)));

		if (cssStyle_ != null) {
			// Compares positions in the CSS text, where a missing key gives -1. For
			// "background-color:#fff" the image index -1 is less than the color index, so the
			// color branch runs; with only an image key the second branch runs; with neither key,
			// neither runs.
			if (cssStyle().cssText != null
					&& cssStyle().cssText.indexOf("background-image") < cssStyle().cssText.indexOf("background-color")) {
				String bgColor = cssStyle_.getProperty("background-color");
				if (bgColor != null && !bgColor.equals("") ) {
					// Only borders "1" and "0" repaint with the CSS color, bordered or as a plain
					// fill; other values keep the default white background.
					if ("1".equals(border)) {
						setBackgroundDrawable(new BitmapDrawable(createBackground(bgColor, true)));
						realView_.setDrawingCacheBackgroundColor(Color.parseColor(bgColor));
					} else if ("0".equals(border)) {
						setBackgroundDrawable(new BitmapDrawable(createBackground(bgColor, false)));
						realView_.setDrawingCacheBackgroundColor(Color.parseColor(bgColor));
					}
				}
			} else if (cssStyle().cssText != null
					&& cssStyle().cssText.indexOf("background-image") > cssStyle().cssText.indexOf("background-color")) {
				setBackgroundDrawableByCssStyle();
			}
			
			// A non-empty CSS text-align overrides the "align" property.
			String cssStyleTextAlign = cssStyle_.getProperty("text-align");
			if (cssStyleTextAlign != null && !cssStyleTextAlign.equals("")) {
				align = cssStyleTextAlign;
			}
		}
		// Only "right" and "center" change gravity; other values leave the EditText's default.
		if (align.equalsIgnoreCase("right")) {
			setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		} else if (align.equalsIgnoreCase("center")) {
			setGravity(Gravity.CENTER);
		}

		// The "hold" property supplies the placeholder hint.
		String hint = getPropertyByName("hold");
		textArea.setHint(hint); 
	}
}
