/*
 * Builds a scrollable chart from its children. mouldH finds the children typed "xscale" and
 * "yscale" and fixes the y scale as a left column. The x scale, a background grid and every Chart
 * child go into one AbsoluteLayout inside a HorizontalScrollView, so they scroll together. Each
 * chart takes its size, spacing and labels from the two scales before its own mouldW and mouldH
 * run. When property selectedType is "1", a CustomSeekBar a tenth of the height runs along the
 * bottom, linked to the scroll view and to the last child if that child is a chart. Both scale
 * children must be present.
 */
package com.zalnolia.tools.ui.chart;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.HorizontalScrollView;

import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

import java.util.ArrayList;

public class LPPlotLayout extends Component {

	@Override
	public void initRealView(Activity context, String id) {
		super.initRealView(context, id);
		this.realView_ = new MyLPPlotLayout(context, id);
		this.childrenList_ = new ArrayList(5);
	}

	@Override
	public void mouldH() throws Exception {
		super.mouldH();
		this.mouldChildList();

		int size = this.childrenList_.size();
		LPXScale xView = null;
		LPYScale yView = null;

		for (int i = 0; i < size; i++) {
			Component pComponent = (Component) this.childrenList_.get(i);
			// String.valueOf turns a missing type into the text "null", so such a child matches
			// neither scale.
			String product = String.valueOf(pComponent.getPropertyByName("type"));
			if (product != null && product.equals("xscale")) {
				xView = (LPXScale) pComponent;
			} else if (product != null && product.equals("yscale")) {
				yView = (LPYScale) pComponent;
			}
		}

		// 设置纵向刻度
		AbsoluteLayout.LayoutParams yParams = (AbsoluteLayout.LayoutParams) yView.getLayoutParams();
		// The y scale is as wide as its labels, spans the full height and sits at the origin.
		yParams.width = yView.labelWidth;
		yView.width_ = yView.labelWidth;
		yParams.height = this.height_;
		yView.height_ = this.height_;
		yParams.x = 0;
		yParams.y = 0;
		yView.setLayoutParams(yParams);

		String type = (String) this.property_.get("selectedType");
		boolean hasBar = false;
		if (type != null && type.trim().equals("1")) {
			hasBar = true;
		}
		//滚动条
		CustomSeekBar seekBar = null;
		int scrollbarHeight = 0;
		if (hasBar) {
			// 设置滚动条位置
			seekBar = new CustomSeekBar(this.getContext());
			// A height of 400 gives a 40 bar and an indicator of 40 * 3 / 4 = 30.
			scrollbarHeight = this.height_ / 10;
			seekBar.indicatorWidth = scrollbarHeight * 3 >> 2;
		}
		// 设置横向刻度
		AbsoluteLayout.LayoutParams xParams = (AbsoluteLayout.LayoutParams) xView.getLayoutParams();
		xParams.height = xView.labelWidth;
		xParams.width = xView.width_;
		// The x scale sits just above the bar: 400 - 60 - 40 = 300 for label width 60.
		xParams.y = this.height_ - xView.labelWidth - scrollbarHeight;
		xView.setLayoutParams(xParams);
		
		if (hasBar) {
			// The bar starts half an indicator left of the y column and is widened by that half: y
			// width 80 and indicator 30 give x = 65 and width = width_ - 80 + 15.
			int scrollWidth = this.width_
					- yView.width_
					+ (seekBar.indicatorWidth >> 1);
			AbsoluteLayout.LayoutParams scrollParams = new AbsoluteLayout.LayoutParams(scrollWidth,
					scrollbarHeight, 0, 0);
			scrollParams.x = yView.width_ - (seekBar.indicatorWidth >> 1);
			scrollParams.y = this.height_ - scrollbarHeight;
			seekBar.setLayoutParams(scrollParams);
		}

		// The plot area is what remains above the x labels and the bar, for example 400 - 60 - 40
		// = 300.
		yView.scaleHeight = this.height_ - xView.labelWidth - scrollbarHeight;
		HorizontalScrollView scrollView = new HorizontalScrollView(this
				.getContext());
		// The visible scroll width leaves out the y column, its line width and its padding; the
		// view is placed right after the column.
		int scrollWidth = this.width_
				- yView.width_
				- yView.lineWidth
				- yView.padding;
		scrollView.setLayoutParams(new AbsoluteLayout.LayoutParams(scrollWidth, xView.labelWidth + yView.scaleHeight,
				yView.width_, 0));
		scrollView.setHorizontalScrollBarEnabled(false);

		// 设置背景
		AbsoluteLayout bgLayout = new AbsoluteLayout(this.getContext());
		bgLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(this.width_ - yView.width_,
				xView.labelWidth + yView.scaleHeight, 0, 0));

		AbsoluteLayout.LayoutParams bgParams = new AbsoluteLayout.LayoutParams(xView.width_, yView.scaleHeight, 0, 0);
		// Fully transparent unless the CSS "color" property supplies a grid color.
		int bgColor = Color.parseColor("#00000000");
		this.cssStyle_ = this.cssStyle();
		if (this.cssStyle_ != null) {
			String color = cssStyle_.getProperty("color");
			if (color != null && !color.equals(""))
				bgColor = Utils.getColorValue(color);
		}

		LPBackgroundLayout backgroundLayout = new LPBackgroundLayout(getContext(),xView.count, yView.count,false,bgColor);
		backgroundLayout.setLayoutParams(bgParams);
		backgroundLayout.lineWidth = xView.width_;
		backgroundLayout.height = yView.scaleHeight;
		backgroundLayout.setXScaleMarginTop(xView.spacing);
		backgroundLayout.setYScaleMarginTop(yView.spacing);
		backgroundLayout.setYScaleValues(yView.values);
		bgLayout.addView(backgroundLayout);

		// 添加绘图占位
		Component lastChart = null;
		boolean hasBackground = false;
		for (int i = 0; i < size; i++) {
			Component pComponent = (Component) this.childrenList_.get(i);
			if (pComponent instanceof Chart) {
				// The size is set before mouldW, because LPLinePlotLayout.mouldW builds its layout
				// params from width_ and height_.
				pComponent.height_ = yView.scaleHeight;
				pComponent.width_ = xView.width_;
				((Chart) pComponent).setXScaleMarginTop(xView.spacing);
				((Chart) pComponent).setYScaleMarginTop(yView.spacing);
				((Chart) pComponent).setYScaleValues(yView.values);
				((Chart) pComponent).setXScaleValues(xView.labels);
				pComponent.mouldW();
				pComponent.mouldH();
				// All charts share bgParams with the grid, so they overlap it at 0,0.
				pComponent.realView_.setLayoutParams(bgParams);
				// An Android view that already has a parent cannot be added to another one, so it
				// is removed first.
				detachFromParent(pComponent.realView_);
				bgLayout.addView(pComponent.realView_);
				// Only the last child can become lastChart, and only when it is a Chart.
				if (i == size - 1) {
					if (pComponent instanceof LPLinePlotLayout
							|| pComponent instanceof LPColumnPlotLayout) {
						hasBackground = true;
					}
					lastChart = pComponent;
				}
			}
		}
		// The x scale goes into the scrolled layout so its labels move with the charts.
		detachFromParent(xView.realView_);
		bgLayout.addView(xView.realView_);

		if (hasBar) {
			seekBar.setChartAndScrollView(lastChart, scrollView);
			if (hasBackground) {
				LPBackgroundLayout scrollBLayout = new LPBackgroundLayout(
						getContext(), xView.count, yView.count,true,bgColor);
				scrollBLayout.setLayoutParams(bgParams);
				scrollBLayout.lineWidth = xView.width_;
				scrollBLayout.height = yView.scaleHeight;
				scrollBLayout.setXScaleMarginTop(xView.spacing);
				scrollBLayout.setYScaleMarginTop(yView.spacing);
				scrollBLayout.setYScaleValues(yView.values);
				bgLayout.addView(scrollBLayout);
				seekBar.backgroundLayout = scrollBLayout;
			}
		}

		scrollView.addView(bgLayout);
		AbsoluteLayout parentLayout = (AbsoluteLayout) this.realView_;
		// Clears the current child views, so that only the y scale, the scroll view and the
		// optional bar remain.
		parentLayout.removeAllViews();
		parentLayout.addView(yView.realView_);
		parentLayout.addView(scrollView);
		if (hasBar) {
			parentLayout.addView(seekBar);
		}
	}

	/**
	 * Removes the view from its current parent when that parent is a ViewGroup; otherwise it does
	 * nothing.
	 */
	private static void detachFromParent(View view) {
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	// 绘图内布局及滚动视图
	public class MyLPPlotLayout extends AbsoluteLayout implements CompositedComponent {

		public MyLPPlotLayout(Context context, String id) {
			super(context);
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
			// The default handling still runs after the down point has been recorded and moveY has
			// been called.
			return super.onTouchEvent(event);
		}

		@Override
		public Component composited() {
			return LPPlotLayout.this;
		}

	}
}
