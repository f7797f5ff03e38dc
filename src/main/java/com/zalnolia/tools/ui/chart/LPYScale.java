/*
 * Builds a vertical chart scale from CSS: font-size, color, background-color (used as the line
 * colour), width (used as the line width) and margin-top (used as the label spacing), plus one
 * label per child component's "text" property. mouldH creates the paint and fills these fields, so
 * the inner view's onDraw depends on it having run. The view draws the line down to scaleHeight
 * and right-aligns the labels against it. Vertical drags pass from the down position to moveY.
 */
package com.zalnolia.tools.ui.chart;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical scale on the left of LPPlotLayout: a line on its right edge and right-aligned labels,
 * the first label (the maximum) at the top, one every spacing pixels down to the plot's bottom.
 */
public class LPYScale extends Component {

	List values;// 刻度文字, 由大到小
	/**
	 * The gap kept between the line and the end of a label, and added on both sides in labelWidth.
	 */
	int padding = Utils.getScaledValueX(2);
	float spacing;// 刻度间距
	int count;// 总刻度数
	int lineWidth;// 刻度线宽度
	int lineColor;// 刻度线颜色
	int textColor;// 文字颜色
	int fontSize;
	int labelWidth;
	int scaleHeight;// 绘图区高度, 由LPPlotLayout写入

	@Override
	public void initRealView(Activity context, String id) {
		super.initRealView(context, id);
		this.realView_ = new MyLPYScale(context, id);
		// Starts with an empty list, which mouldH reads the child components from.
		this.childrenList_ = new ArrayList();
	}

	@Override
	public void mouldH() throws Exception {
		super.mouldH();
		this.mouldChildList();
		String fontSizeStr = cssStyle_.getProperty("font-size");
		if (fontSizeStr != null && !fontSizeStr.equals("")) {
			// parseInt throws on text that is not a number, and the exception leaves mouldH.
			this.fontSize = Utils.getFontSize(Integer.parseInt(this.fixedPX(fontSizeStr)));
		}
		// The paint is only created here, so drawing before mouldH has run has no paint to use.
		this.paint_ = new Paint();
		this.paint_.setAntiAlias(true);
		this.paint_.setTextSize(Utils.getScaledValueX(this.fontSize));

		String fontColor = cssStyle_.getProperty("color");
		if (fontColor != null && !fontColor.equals("")) {
			this.textColor = Utils.getColorValue(fontColor);
		}
		String bgColor = cssStyle_.getProperty("background-color");
		if (bgColor != null && !bgColor.equals("")) {
			this.lineColor = Utils.getColorValue(bgColor);
		}
		String width = cssStyle_.getProperty("width");
		if (width != null && !width.equals("")) {
			this.lineWidth = Utils.getScaledValueX(Integer.parseInt(this.fixedPX(width)));
		}

		values = new ArrayList();
		int maxTextWidth = 0;
		for (int i = 0; i < this.childrenList_.size(); i++) {
			// A null text is still added, so that indexes match the children; onDraw skips it.
			String text = (String) ((Component) this.childrenList_.get(i)).property_.get("text");
			this.values.add(text);
			if (text != null) {
				maxTextWidth = Math.max(maxTextWidth, (int) Math.ceil(paint_.measureText(text)));
			}
		}
		this.count = this.childrenList_.size();
		// For example, a widest label of 30 px with 2 px padding gives 34.
		this.labelWidth = maxTextWidth + 2 * padding;

		String marginStr = this.cssStyle_.getProperty("margin-top");
		if (marginStr != null && !marginStr.equals("")) {
			this.spacing = Utils.getScaledValueY(Integer.parseInt(this.fixedPX(marginStr)));
		}
	}

	@Override
	public void setBGColor() {}

	public class MyLPYScale extends View implements CompositedComponent {

		public MyLPYScale(Context context, String name) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			paint_.setStrokeWidth(lineWidth);
			paint_.setColor(lineColor);
			canvas.drawLine(width_, 0, width_, scaleHeight, paint_);
			paint_.setColor(textColor);
			Paint.FontMetrics fm = paint_.getFontMetrics();
			// Worked example with count 5, spacing 40 and scaleHeight 200: label 0 sits near y 40,
			// and label 4 sits centred on the bottom at 200.
			for (int i = 0; i < count; i++) {
				String label = (String) values.get(i);
				if (label == null) {
					continue;
				}
				// Label i sits on grid row count-1-i, counted up from the plot's bottom.
				float y = scaleHeight - (count - 1 - i) * spacing - (fm.ascent + fm.descent) / 2;
				// Right-aligns the text so that it ends padding pixels left of the line at width_.
				canvas.drawText(label, width_ - padding - paint_.measureText(label), y, paint_);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				xDown_ = event.getX();
				yDown_ = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				moveY(yDown_, event.getY());
				break;
			}
			return super.onTouchEvent(event);
		}

		@Override
		public Component composited() {
			return LPYScale.this;
		}
	}
}
