/*
 * Draws a horizontal chart axis. mouldH reads the font size, text and line colors, line width and
 * margin-top spacing from CSS, and each child's "text" becomes one label. The width is label count
 * times spacing. labelWidth is the stacked height of the longest label, and LPPlotLayout uses it
 * as this axis's height. Each label is drawn vertically, one character per row, centered in its
 * slot beneath a baseline along the top edge.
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

public class LPXScale extends Component {

	List labels;// 显示文字数组
	int padding = Utils.getScaledValueY(2);
	float spacing;// 刻度间距
	int count;// 总刻度数
	int lineWidth;// 刻度线宽度
	int lineColor;// 刻度线颜色
	int textColor;// 文字颜色
	int maxTextWidth;// 最大文字宽度
	int fontSize;
	int textHeight;
	/**
	 * Despite the name, this is the vertical extent that the stacked labels need.
	 */
	int labelWidth;

	@Override
	public void initRealView(Activity context, String id) {
		super.initRealView(context, id);
		this.realView_ = new MyLPXScale(context, id);
		this.childrenList_ = new ArrayList();
	}

	@Override
	public void mouldH() throws Exception {
		super.mouldH();
		this.mouldChildList();
		String fontSizeStr = cssStyle_.getProperty("font-size");
		if (fontSizeStr != null && !fontSizeStr.equals("")) {
			this.fontSize = Integer.parseInt(this.fixedPX(fontSizeStr));
			this.fontSize = Utils.getFontSize(fontSize);
		}

		this.paint_ = new Paint();
		this.paint_.setAntiAlias(true);
		this.paint_.setTextSize(Utils.getScaledValueX(this.fontSize));
		Paint.FontMetrics fm = paint_.getFontMetrics();
		this.textHeight = (int) Math.ceil(fm.descent - fm.ascent);

		int size = this.childrenList_.size();
		for (int i = 0; i < size; i++) {
			String text = (String) ((Component) this.childrenList_.get(i)).property_
					.get("text");
			if (text != null) {
				int wordCount = text.toCharArray().length;
				// A label stacks its characters with padding between and around them: 3
				// characters, textHeight 20 and padding 2 give 60 + 8 = 68.
				this.maxTextWidth = Math.max(maxTextWidth, wordCount
						* textHeight + (wordCount + 1) * padding);
			}
		}
		this.labelWidth = this.maxTextWidth;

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
			this.lineWidth = Integer.parseInt(this.fixedPX(width));
			this.lineWidth = Utils.getScaledValueY(this.lineWidth);
		}

		labels = new ArrayList();
		// A child without text adds an empty label, which drawLabels skips over.
		for (int i = 0; i < this.childrenList_.size(); i++) {
			String text = (String) ((Component) this.childrenList_
					.get(i)).property_.get("text");
			this.labels.add(text != null ? text : "");
		}
		this.count = this.childrenList_.size();

		String marginStr = this.cssStyle_.getProperty("margin-top");
		if (marginStr != null && !marginStr.equals("")) {
			this.spacing = Utils.getScaledValueX(Integer
					.parseInt(this.fixedPX(marginStr)));
		}
		// For example, 6 labels at spacing 50 give a width of 300.
		this.width_ = (int) (this.count * spacing);
	}

	/**
	 * background-color is read as the line color in mouldH, and this override leaves setBGColor
	 * with no effect.
	 */
	@Override
	public void setBGColor() {}

	public class MyLPXScale extends View implements CompositedComponent {

		public MyLPXScale(Context context, String name) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			this.drawBaseline(canvas);
			this.drawLabels(canvas);
		}

		private void drawBaseline(Canvas canvas) {
			paint_.setStrokeWidth(lineWidth);
			paint_.setColor(lineColor);
			// The baseline runs along y = 0 across the full width, at the edge next to the plot
			// area.
			canvas.drawLine(0, 0, width_, 0, paint_);
		}

		private void drawLabels(Canvas canvas) {
			paint_.setColor(textColor);
			char[] label;
			String labelNode;
			float y = 0f;
			int wordCount;
			for (int i = 0; i < count; i++) {
				label = ((String) labels.get(i)).toCharArray();
				wordCount = label.length;
				for (int j = 0; j < wordCount; j++) {
					labelNode = String.valueOf(label[j]);
					// Baseline of row j: with textHeight 20 and padding 2, row 0 sits at 24 and
					// row 1 at 46.
					y = (j + 1) * (textHeight + padding) + padding;
					// Centers each glyph in slot i, using half the measured width of one
					// full-width character as the offset.
					canvas.drawText(labelNode, i * spacing + spacing / 2
							- paint_.measureText("国") / 2, y, paint_);
				}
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
			return LPXScale.this;
		}
	}
}
