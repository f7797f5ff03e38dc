/*
 * Draws a line chart over a shared scale. mouldW reads the line color and width from CSS, then
 * reads each child point's value and style. When a point has no "top", it derives one from the
 * y-scale labels; when it has no "left", it derives one from the x spacing. The inner view draws
 * in three passes: an optional gradient-filled area under the points, the segments between
 * neighbouring points, and a circle for each point that has a background. Drawn y is height_ minus
 * top_, so top_ counts up from the bottom edge. The Chart setters must supply spacing and labels
 * before mouldW runs, as LPPlotLayout does.
 */
package com.zalnolia.tools.ui.chart;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.AbsoluteLayout;

import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.CssStyle;
import com.zalnolia.tools.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class LPLinePlotLayout extends Component implements Chart {

	/**
	 * linePaint draws only the connecting segments, while paint_ is used for the gradient fill and
	 * the point circles.
	 */
	Paint linePaint;
	/**
	 * xScaleMarginTop is the width of one x slot and yScaleMarginTop is the gap between
	 * neighbouring y labels; both are set by the owning plot layout.
	 */
	float xScaleMarginTop, yScaleMarginTop;
	/**
	 * Numeric label strings: index 0 is the top of the value range and the last index is its
	 * bottom.
	 */
	List yScaleValues;
	ArrayList pointColors;
	ArrayList pointRadii;
	ArrayList pointValues;
	int color;
	int strokeWidth;
	LinearGradient gradient;
	int gradientType;// 1--x轴渐变，其他--y轴渐变
	int startColor;
	int endColor;
	/**
	 * Opacity fraction from CSS, applied to paint_ as alpha times 255 only when it is above zero.
	 */
	float alpha;
	/**
	 * Largest top_ seen among the points; the vertical gradient starts this far above the bottom
	 * edge.
	 */
	float maxTop;

	public LPLinePlotLayout() {
		this.linePaint = new Paint();
	}

	@Override
	public void initRealView(Activity context, String id) {
		super.initRealView(context, id);
		this.realView_ = new MyLPLinePlotLayout(context, id);
		// Reset so that mouldChildList in mouldW fills a fresh list of point components.
		this.childrenList_ = new ArrayList();
	}

	@Override
	public void mouldH() throws Exception {
	}

	@Override
	public void mouldW() throws Exception {
		// Children must be built first, because their styles and values are read further down.
		mouldChildList();
		AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
				this.width_, this.height_, 0, 0);
		this.setLayoutParams(params);

		this.paint_ = new Paint();
		this.paint_.setAntiAlias(true);
		this.linePaint.setAntiAlias(true);
		this.cssStyle_ = this.cssStyle();
		String bgColor = cssStyle_.getProperty("background-color");
		if (bgColor != null && !bgColor.equals(""))
			this.color = Utils.getColorValue(bgColor);

		String width = cssStyle_.getProperty("width");
		if (width != null && !width.equals("")) {
			this.strokeWidth = Integer.parseInt(this.fixedPX(width));
			this.strokeWidth = Utils.getFontSize(strokeWidth);
		}
		// The paint takes color and strokeWidth after the CSS above is read.
		this.linePaint.setColor(this.color);
		this.linePaint.setStrokeWidth(this.strokeWidth);

		this.gradientType = this.cssStyle_.gradientType;
		this.startColor = this.cssStyle_.startColorStr;
		this.endColor = this.cssStyle_.endColorStr;
		this.alpha = this.cssStyle_.alpha;

		// Without y labels, no top can be derived and the per-point lists are not rebuilt; on a
		// first call they stay null, so drawChart skips the circles.
		if (this.yScaleValues == null || this.yScaleValues.size() == 0) {
			return;
		}
		int scaleSize = this.yScaleValues.size();
		int pointCount = this.childrenList_.size();
		pointColors = null;
		this.pointColors = new ArrayList();
		pointRadii = null;
		this.pointRadii = new ArrayList();
		pointValues = null;
		this.pointValues = new ArrayList();
		// The color and radius lists only gain an entry when the property is present, so an index
		// in them matches a child index only if every child sets that property; the value list
		// holds null for a child without a value.
		for (int i = 0; i < pointCount; i++) {
			CssStyle cellStyle = ((Component) childrenList_.get(i)).cssStyle();
			String value = ((Component) childrenList_.get(i))
					.getPropertyByName("value");
			if (value != null && !value.equals("")) {
				this.pointValues.add(value);
			} else {
				this.pointValues.add(null);
			}
			if (cellStyle != null) {
				String pointColor = cellStyle.getProperty("background-color");
				if (pointColor != null && !pointColor.equals("")) {
					this.pointColors.add(Utils.getColorValue(pointColor));// 每个点颜色
				}

				String pointSize = cellStyle.getProperty("width");
				if (pointSize != null && !pointSize.equals("")) {
					// Radius is half the CSS width, since the shift right by one halves it, and is
					// then scaled by Utils.getFontSize.
					this.pointRadii.add(Utils.getFontSize(Integer
							.parseInt(this.fixedPX(pointSize)) >> 1));
				}

				String pointTop = cellStyle.getProperty("top");
				// Top is value minus the lowest label times total scale height over the value range:
				// spacing 20, 5 labels 100..0, value 50 gives 20*4*50/100 = 40.
				if ((pointTop == null || pointTop.equals("")) && pointValues.get(i) != null) {
					((Component) childrenList_.get(i)).top_ = (int) (yScaleMarginTop
							* (scaleSize - 1)
							* (Float.parseFloat((String) pointValues.get(i)) - Float
							.parseFloat((String) yScaleValues.get(scaleSize - 1))) / (Float
							.parseFloat((String) yScaleValues.get(0)) - Float
							.parseFloat((String) yScaleValues.get(scaleSize - 1))));
				}
				// maxTop also takes in points whose top_ came from CSS rather than from the
				// formula above.
				this.maxTop = Math.max(maxTop,((Component) childrenList_.get(i)).top_);

				String pointLeft = cellStyle.getProperty("left");
				if (pointLeft == null || pointLeft.equals("")) {
					((Component) childrenList_.get(i)).left_ = (int) (xScaleMarginTop * (i + 0.5));
				}
			}
		}
	}

	@Override
	public List getXScaleValue() {
		return null;
	}

	@Override
	public float getXScalemarginTop() {
		return this.xScaleMarginTop;
	}

	@Override
	public float getYScaleMarginTop() {
		return this.yScaleMarginTop;
	}

	@Override
	public List getYScaleVaues() {
		return this.yScaleValues;
	}

	@Override
	public void setXScaleMarginTop(float margin) {
		this.xScaleMarginTop = margin;
	}

	@Override
	public void setXScaleValues(List xValues) {
	}

	@Override
	public void setYScaleMarginTop(float margin) {
		this.yScaleMarginTop = margin;
	}

	@Override
	public void setYScaleValues(List yValues) {
		this.yScaleValues = yValues;
	}

	public class MyLPLinePlotLayout extends AbsoluteLayout implements
			CompositedComponent {

		public MyLPLinePlotLayout(Context context, String name) {
			super(context);
			this.setWillNotDraw(false);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			this.drawChart(canvas);
		}

		private void drawChart(Canvas canvas) {
			Path path = new Path();
			int nodeSize = childrenList_.size();
			
			// At zero, paint_ keeps whatever alpha it already had.
			if (alpha > 0) {
				paint_.setAlpha((int) (alpha * 255));
			}

			// The fill is drawn only when at least one gradient color is non-zero. Type 1 spans
			// the first to last point's left_; any other type runs vertically from height_ -
			// maxTop down to the bottom.
			if (startColor != 0 || endColor != 0) {
				if (gradientType == 1) {
					gradient = new LinearGradient(
							((Component) childrenList_.get(0)).left_, 0,
							((Component) childrenList_.get(nodeSize - 1)).left_,
							0, new int[] { startColor, endColor }, null,
							Shader.TileMode.MIRROR);
				} else {
					gradient = new LinearGradient(0, height_ - maxTop, 0, height_,
							new int[] { startColor, endColor }, null,
							Shader.TileMode.MIRROR);
				}
				paint_.setShader(gradient);
				// The path starts on the bottom edge under the first point, follows every point
				// and drops back to the bottom under the last. With the paint's fill style this
				// encloses the area beneath the line.
				for (int i = 0; i < nodeSize; i++) {
					if (i == 0) {
						path.moveTo(((Component) childrenList_.get(i)).left_,
								height_);
					}
					path.lineTo(((Component) childrenList_.get(i)).left_,
							height_ - ((Component) childrenList_.get(i)).top_);
					if (i == nodeSize - 1) {
						path.lineTo(
								((Component) childrenList_.get(i)).left_,
								height_);
					}
				}
				canvas.drawPath(path, paint_);
				// Clears the shader so that the later circles are painted in their own solid
				// colors.
				paint_.setShader(null);
			}
			
			// Each segment joins point i-1 to point i, so n points give n-1 segments.
			for (int i = 0; i < nodeSize; i++) {
				if (i != 0) {
					canvas.drawLine(((Component) childrenList_.get(i - 1)).left_,
							height_ - ((Component) childrenList_.get(i - 1)).top_,
							((Component) childrenList_.get(i)).left_, height_
									- ((Component) childrenList_.get(i)).top_,
							linePaint);
				}
			}
			// Both lists are null when mouldW returned early for lack of y labels.
			if (pointRadii == null || pointColors == null)
				return;

			for (int i = 0; i < nodeSize; i++) {
				// Every child is cast to LITag. Index i is used directly in pointColors and
				// pointRadii, so those lists must hold one entry per child.
				LITag tag = (LITag) childrenList_.get(i);
				if (tag.hasBackground) {
					paint_.setColor((Integer) pointColors.get(i));
					canvas.drawCircle(
							((Component) childrenList_.get(i)).left_,
							height_ - ((Component) childrenList_.get(i)).top_,
							(Integer) (pointRadii.get(i)), paint_);
				}
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// Only ACTION_UP can set this to true, and then only through onClick; other actions
			// return false or the base result.
			boolean value = false;
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// The down point is kept so that a move can report the vertical distance travelled
				// since the press.
				xDown_ = ev.getX();
				yDown_ = ev.getY();
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				moveY(yDown_, ev.getY());
				break;
			}
			case MotionEvent.ACTION_UP: {
				float x = ev.getX();
				float y = ev.getY();
				// Every point in range is checked, and the returned value comes from the last one
				// that has an onclick.
				int size = childrenList_.size();
				int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
				for (int i = 0; i < size; i++) {
					Component tag = (Component) childrenList_.get(i);
					// A click fires when the release point is within the touch slop of a point as
					// drawn, at left_ and height_ minus the bottom-up top_.
					if (Math.abs(tag.left_ - x) <= slop && Math.abs(height_ - tag.top_ - y) <= slop) {
						String click = tag.getPropertyByName("onclick");
						if (click != null && !click.equals("")) {
							value = onClick(click);
						}
					}
				}
				break;
			}
			default:
				value = super.onTouchEvent(ev);
				break;
			}

			return value;
		}

		@Override
		public Component composited() {
			// Lets code holding the Android view get back the LPLinePlotLayout that owns it.
			return LPLinePlotLayout.this;
		}

	}


}
