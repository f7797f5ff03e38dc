/*
 * Wraps a TextView as the real view of a Component and draws its text in one of two ways: a
 * scrolling string through drawMoveStr when the "loop" property is "true", or the lines in
 * stringArr_ stacked from top to bottom. A release of the center key or a debounced touch-up
 * counts as a click. It runs the "onclick" property when one is set, or tries to open linkHref.
 * mouldH fills linkHref from the "href" property, so clicks only see the link after mouldH has
 * run. initRealView must run before any method that uses realView_.
 */
package com.zalnolia.tools.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.zalnolia.tools.utils.Utils;

public class LPHtmlText extends Component {
	private static int contentWidth = SCREENWIDTH - 10;
	private static int padding = 3;
	protected CssStyle cssStyle_;
	public CssStyle pseudoStyle_;
	protected int clickedColor_;
	protected boolean isClicked_ = false;
	private int selectedIndex = -1;
	String linkHref;
	private int offset;

	public class MyLPHtmlText extends TextView implements CompositedComponent {
		public MyLPHtmlText(Context context, String text) {
			super(context);
			property_.put("text", text);
			setText(text);
			setFocusableInTouchMode(true);
			offset = 0;
		}

		@Override
		public Component composited() {
			return LPHtmlText.this;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (LPHtmlText.this.getPropertyByName("loop").toString()
					.equalsIgnoreCase("true")) {
				drawMoveStr(this, canvas, getWidth(), getPaint(),
						(String) getText(), 0,
						(int) (getHeight() + getPaint().getTextSize()) >> 1);
			} else {
				paint_ = getPaint();
				paint_.setAntiAlias(true);
				// The first baseline is three quarters of the text size; for example, a text size
				// of 20 gives 15.
				int ypos = ((int) (paint_.getTextSize() * 3) >> 2);
				int count = 0;
				if (stringArr_ != null) {
					count = stringArr_.length;
					if (count == 1) {
						paddingUnit_ = 0;
						// With a single line, the baseline moves to the middle of the view: (15 +
						// 40) >> 1 = 27 for a view 40 pixels high.
						ypos = ((ypos + getHeight()) >> 1);
					}
					if (cssStyle_ != null) {
						cssStyle_.getProperty("width");
					}
					float y = ypos + Utils.getScaledValueY(paddingUnit_);

					for (int i = 0; i < count; i++) {
						if (i > 0) {
							// Each later line moves down by the same base step plus the scaled
							// line spacing.
							y += ypos + Utils.getScaledValueY(lineSpacing_);
						}
						canvas.drawText(stringArr_[i], 0, y, paint_);
					}
				}
			}
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean result = true;
			switch (keyCode) {
			// Center is consumed here without action so that onKeyUp alone performs the click.
			case KeyEvent.KEYCODE_DPAD_CENTER:
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
			}
			return result;
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			boolean result = true;
			switch (keyCode) {

			case KeyEvent.KEYCODE_DPAD_CENTER:
				isClicked_ = true;
				// The view's context is cast to Activity, so this view must be built with an
				// Activity, as initRealView does.
				LPHtmlText.this.tryOpenUrl(linkHref, (Activity) this
						.getContext());
				break;
			default:
				result = super.onKeyUp(keyCode, event);
				break;
			}

			return result;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean result = false;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				yDown_ = event.getY();
				requestFocus();
				result = true;
				break;

			case MotionEvent.ACTION_MOVE:
				moveY(yDown_, event.getY());
				break;

			case MotionEvent.ACTION_UP:
				long currentTime = System.currentTimeMillis();
				// 防连点
				long diffTime = currentTime - LASTCLICKTIME;
				// A negative gap means the clock went backwards, so the stamp is reset and the
				// click is allowed.
				if (diffTime < 0) {
					LASTCLICKTIME = currentTime;
				} else {
					// A second tap within jetLag_ milliseconds only updates the stamp and returns
					// false, so no click runs.
					if (diffTime < jetLag_) {
						LASTCLICKTIME = currentTime;
						return false;
					} else {
						LASTCLICKTIME = currentTime;
					}
				}
				isClicked_ = true;
				if ("" != LPHtmlText.this.getPropertyByName("onclick")) {
					onClick((String) composited().property_.get("onclick"));
				} else {
					result = LPHtmlText.this.tryOpenUrl(linkHref,
							(Activity) realView_.getContext());
				}
				break;

			default:
				result = super.onTouchEvent(event);
				break;
			}

			return result;
		}
	}

	@Override
	public void initRealView(Activity parent, String context) {
		realView_ = new MyLPHtmlText(parent, context);
	}

	public int getLPHeight() {
		return (int)height_;
	}

	public int getLPWidth() {
		return (int)width_;
	}

	@Override
	public void mouldH() {
		try {
			super.mouldH();
			linkHref = getPropertyByName("href");
			Paint paint = getPaint();
			// setFlags replaces every paint flag with underline alone, which also clears any
			// earlier anti-aliasing flag.
			paint.setFlags(Paint.UNDERLINE_TEXT_FLAG);
			this.reSetTextViewLayoutParams();
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) getLayoutParams();
			// Two extra pixels of height are added after the layout is reset, leaving room for the
			// underline.
			params.height += 2;
			setLayoutParams(params);
		} catch (Exception ex) {
			Utils.printException(ex);
		}
	}

	@Override
	public void setFocusable(boolean flag) {
		realView_.setFocusable(flag);
	}

	@Override
	public int getHeight() {
		return realView_.getHeight();
	}

	@Override
	public int getWidth() {
		return realView_.getWidth();
	}

	public void setBackgroundColor(int color) {
		realView_.setBackgroundColor(color);
	}

}
