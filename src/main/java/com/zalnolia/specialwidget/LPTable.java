/*
 * A layout component whose view paints its own rounded background and border. mouldW reads the
 * border, bordercolor and borderbg properties and the CSS background-color into fields. onDraw
 * then calls drawBorder, which uses those fields to fill the background and stroke the outline.
 */
package com.zalnolia.specialwidget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;

import com.dalvanor.sme.EMPView;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.LPLayout;

/**
 * LPTable.<br>
 */
public class LPTable extends LPLayout {
public long lastTime;
	public void initRealView(Activity activity, String variant) {
		super.initRealView(activity, variant);
		realView_ = new MyLPTable(activity);
	}

	/**
	 * 初始化方法.
	 * 
	 * @throws Exception
	 *             异常
	 */
	public void mouldW() throws Exception {
		super.mouldW();
		// A border is drawn only when border is exactly "1", and its colour defaults to #ABABAB.
		// Color.parseColor throws on text it cannot parse.
		String border = (String) property_.get("border");
		String bordercolor = (String) property_.get("bordercolor");
		String borderbg = (String) property_.get("borderbg");
		if (border != null && border.equals("1")) {
			hasBorder_ = true;
		} else {
			hasBorder_ = false;
		}
		if (bordercolor != null) {
			border_color = Color.parseColor(bordercolor);
		} else {
			border_color = Color.parseColor("#ABABAB");
		}
		if (borderbg != null && borderbg.equals("1")) {
			hasBorderBg_ = true;
		} else {
			hasBorderBg_ = false;
		}
		// hasBg_ is set only when background-color is non-empty, which also means cssStyle_ was
		// non-null when drawWaneBg later reads it.
		if (cssStyle_ != null) {
			String temp = cssStyle_.getProperty("background-color");
			if (temp != null && !temp.equals("")) {
				bgColor_ = Color.parseColor(temp);
				hasBg_ = true;
			}
		}
		// Without a background image, the view is made fully transparent (alpha 00), so only what
		// onDraw paints shows.
		if (cssStyle_ == null || cssStyle_.getProperty("background-image") == null) {
			int bgColor = Color.parseColor("#00ffffff");
			realView_.setBackgroundColor(bgColor);
		}
	}

	public void mouldH() throws Exception {
		super.mouldH();
	}

	public void releaseResource(Component component) {
	}

	/** 主显示布局类. */
	public class MyLPTable extends MyLPLayout implements Component.CompositedComponent {
		/**
		 * 构造函数.
		 * 
		 * @param context
		 *            安卓环境
		 */
		public MyLPTable(Context context) {
			super(context);
			context_ = context;
		}

		@Override
		public Component composited() {
			return LPTable.this;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// super.onDraw is not called; only the custom background and border are painted here.
			drawBorder(canvas);
		}
	}

	/**
	 * The background is drawn before the border so the stroke stays on top.
	 */
	void drawBorder(Canvas canvas) {
		if (hasBg_) {
			drawWaneBg(canvas);
		}
		if (hasBorder_) {
			drawWaneBorder(canvas);
		}
	}

	// 绘制背景
	private void drawWaneBg(Canvas canvas) {
		RectF rect = new RectF(0, 0, getWidth(), getHeight());
		if (paint_ == null) {
			paint_ = new Paint();
		}
		// The colour is set only when CSS has background-color, which hasBg_ already guarantees.
		// paint_ is kept and reused between draws.
		if (!TextUtils.isEmpty(cssStyle_.getProperty("background-color"))) {
			int bgColor = bgColor_;
			paint_.setColor(bgColor);
		}
		// Corners have a radius of 9 to match the border, or 0 when borderbg is "1".
		int radius = 9;
		if (hasBorderBg_) {
			radius = 0;
		}
		paint_.setAntiAlias(true);
		paint_.setStyle(Paint.Style.FILL);
		canvas.drawRoundRect(rect, radius, radius, paint_);
	}

	// 绘制边框
	private void drawWaneBorder(Canvas canvas) {
		// The rectangle is one pixel short on the right and bottom so that most of the 2-pixel
		// stroke stays inside the view.
		RectF rect = new RectF(0, 0, getWidth() - 1, getHeight() - 1);
		Paint paint = new Paint();
		int radius = 9;
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setColor(border_color);
		paint.setStrokeWidth((float)2);
		canvas.drawRoundRect(rect, radius, radius, paint);
	}

	/** 当前环境. */
	private Context context_;

	/**
	 * 是否设置了背景颜色.
	 */
	boolean hasBg_;
	/**
	 * 背景颜色.
	 */
	int bgColor_;

	/**
	 * 是否有边框.
	 */
	boolean hasBorder_;
	/**
	 * 边框颜色.
	 */
	int border_color;
	/**
	 * 背景是否绘制为直角（不带圆角）.
	 */
	boolean hasBorderBg_;
	EMPView empView;

}
