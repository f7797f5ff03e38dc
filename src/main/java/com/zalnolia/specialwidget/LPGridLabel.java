/*
 * Makes a text label that runs its onclick reference on a debounced release. When its loop
 * property is true, it draws through drawMoveStr instead of the normal TextView drawing. mouldH
 * then sizes the view from the text. With no CSS width, the label is as wide as its text. With no
 * CSS height, it is tall enough for the text wrapped to that width.
 */
package com.zalnolia.specialwidget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

/**
 * 实现跑灯功能
 * 
 */
public class LPGridLabel extends Component
{
	public class MyLPGridLabel extends TextView implements CompositedComponent
	{
		public MyLPGridLabel(Context context, String text)
		{
			super(context);
			// Focus in both touch and non-touch modes follows the component's focusable() setting.
			boolean isFocusable = LPGridLabel.this.focusable();
			this.setFocusable(isFocusable);
			this.setFocusableInTouchMode(isFocusable);
			this.setText(text);
			// Only this constructor sets maxRowWidth_: the screen width less a scaled 20.
			maxRowWidth_ = SCREENWIDTH - Utils.getScaledValueX(20.0F);
		}
		/**
		 * Leaves the text, focus settings and maxRowWidth_ unset.
		 */
		public MyLPGridLabel(Context context)
		{
			super(context);
		}

		public Component composited()
		{
			return LPGridLabel.this;
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			// Scrolls only when the "loop" property is present and equals "true".
			if (getPropertyByName("loop") != null && getPropertyByName("loop").toString().equalsIgnoreCase("true"))
			{
				// Baseline y = (height + textSize) >> 1, e.g. 40 and 20 give 30; x starts at 0.
				LPGridLabel.this.drawMoveStr(this, canvas, this.getWidth(), this.getPaint(), (String) this.getText(), 0, (int) (this.getHeight() + this.getPaint().getTextSize()) >> 1);
			}
			else
			{
				super.onDraw(canvas);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			int touchEvent = event.getAction();
			switch (touchEvent)
			{
			case MotionEvent.ACTION_DOWN:
				LPAbsoluteLayoutScroll.iv_ = this;
				break;

			case MotionEvent.ACTION_MOVE:
				break;

			case MotionEvent.ACTION_UP:
				// 屏蔽不必要的双击点击操作
				long currentTime = System.currentTimeMillis();
				// Releases within interval_ of 800 ms are dropped and still reset the timer, so
				// rapid taps keep being dropped until a gap of 800 ms.
				long timedifference = currentTime - lastclicktime_;
				if (timedifference < 0)
				{
					lastclicktime_ = currentTime;
				}
				else if (timedifference < interval_)
				{
					lastclicktime_ = currentTime;
					break;
				}
				else
				{
					lastclicktime_ = currentTime;
				}
				if (composited().property_.get("onclick") != null && !composited().property_.get("onclick").equals(""))
				{
					onClick((String) composited().property_.get("onclick"));
				}
				break;
			default:
				break;
			}
			// Every event is reported as unhandled.
			return false;
		}
	}
	/**
	 * Both are unscaled units passed through getScaledValueY: blankY_ twice as outer padding,
	 * SPACE_Y_ between lines.
	 */
	final int blankY_ = 2;
	final int SPACE_Y_ = 6;
	String[] stringArr_;

	int maxRowWidth_ = 0;
	// GridLabel上次点击时间
	long lastclicktime_;
	long interval_ = 800; // 两次不屏蔽的点击事件时间不能短于 interval_ = 800毫秒

	public LPGridLabel()
	{
	}

	@Override
	public void initRealView(Activity tc, String nodeValue)
	{
		super.initRealView(tc, nodeValue);
		realView_ = new MyLPGridLabel(tc, nodeValue);
	}

	@Override
	public void mouldH() throws Exception
	{
		super.mouldH();
		reSetLabelLayoutParams(); // 修正尺寸位置
	}

	// 根据文字内容和css设置调整控件宽高
	private void reSetLabelLayoutParams()
	{
		try
		{
			MyLPGridLabel mlpl = (MyLPGridLabel) realView_;
			// The text colour is forced to black before measuring.
			mlpl.setTextColor(Color.parseColor("#000000"));
			Paint paint = mlpl.getPaint();
			AbsoluteLayout.LayoutParams viewLayout = (AbsoluteLayout.LayoutParams) getLayoutParams();
			int w = 0; // css设置的宽度
			int h = 0; // css设置的高度
			int i = 0;
			String align = null;
			if (cssStyle_ != null)
			{
				// 取得设置的宽度
				if (cssStyle_.getProperty("width") != null && !cssStyle_.getProperty("width").equals(""))
				{
					w = Integer.parseInt(fixedPX(cssStyle_.getProperty("width")));
				}
				// 取得设置的高度
				if (cssStyle_.getProperty("height") != null && !cssStyle_.getProperty("height").equals(""))
				{
					h = Integer.parseInt(fixedPX(cssStyle_.getProperty("height")));
				}
				// 取得对其的方式
				if (cssStyle_.getProperty("text-align") != null && !cssStyle_.getProperty("text-align").equals(""))
				{
					align = cssStyle_.getProperty("text-align");
				}
			}
			if (w <= 0)
			{
				// With no positive CSS width, the width is the measured text plus 1 pixel.
				width_ = (int) paint.measureText(getContentText()) + 1;
			}
			else if (i != 0 && align.equals("center"))
			{
				int padding = width_ - ((int) paint.measureText(getContentText()) + 1) >> 1;
				mlpl.setPadding(padding, mlpl.getPaddingTop(), padding, mlpl.getPaddingBottom());
			}
			else if (i != 0 && align.equals("right"))
			{
				int padding = width_ - ((int) paint.measureText(getContentText()) + 1);
				mlpl.setPadding(padding, mlpl.getPaddingTop(), mlpl.getPaddingRight(), mlpl.getPaddingBottom());
			}
			// With no CSS height, the text is split into lines at width_, and the height is the
			// line count times ceil(descent - ascent), plus scaled 6 per gap and scaled 4. E.g. 3
			// lines of 20 at scale 1 give 60 + 12 + 4 = 76. A null split leaves height_ as it was.
			if (h <= 0)
			{
				stringArr_ = Utils.getParagraph(getContentText(), paint, width_, "");
				if (stringArr_ != null)
				{
					Paint.FontMetrics fm = paint.getFontMetrics();
					int tHeight = (int) Math.ceil(fm.descent - fm.ascent);
					height_ = stringArr_.length * tHeight + Utils.getScaledValueY(SPACE_Y_) * (stringArr_.length - 1) + Utils.getScaledValueY(blankY_ * 2);
				}
			}
			viewLayout.width = width_;
			viewLayout.height = height_;
			setLayoutParams(viewLayout);
		}
		catch (Exception e1)
		{
			// A failure before setLayoutParams, such as a non-numeric CSS width, is only printed,
			// and the layout is not updated.
			Utils.printException(e1);
		}
	}

	@Override
	public String getContentText()
	{
		// Reads the live TextView text, so realView_ must already be built.
		MyLPGridLabel temp = (MyLPGridLabel) realView_;
		return temp.getText().toString();
	}
}
