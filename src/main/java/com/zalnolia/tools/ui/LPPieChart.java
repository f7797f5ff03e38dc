/*
 * Draws an interactive pie chart from the LPSector entries in sectorList_ and lets the user spin
 * it by dragging. mouldH sizes the view, sets radius and centre, and calls layoutSectors, which
 * turns each percent into a start angle and sweep and rotates a sector marked selected under the
 * fixed point at 90 degrees, the bottom of the circle in canvas angles. Dragging rotates every
 * sector by the change in touch angle; releasing snaps the sector under 90 degrees into alignment,
 * stores its value in property_ and runs its onclick when it differs from the previous selection.
 * Each draw fills every wedge and writes its value label.
 */
package com.zalnolia.tools.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.zalnolia.tools.utils.Utils;

import java.util.ArrayList;

/**
 * <pieChart/>标签
 */
public class LPPieChart extends Component {
	// angle at which the selected sector is aligned
	private static final float FIXEDPOINT = 90.0F;
	/**
	 * Sector order sets both the drawing order and the order in which layoutSectors lays angles
	 * end to end from 0.
	 */
	public ArrayList sectorList_ = new ArrayList(2);
	// canvas center
	private int centerX = 0;
	private int centerY = 0;
	// pie characteristic
	private int radius = 0;
	// temporary variable
	private float touchX;
	private float touchY;

	/**
	 * Loaded in initRealView, scaled in mouldH to a third of the view width and a fifth of the
	 * radius, and recycled in releaseResource.
	 */
	private Bitmap centerBitmap;
	private Bitmap pointerBitmap;
	Paint paint;

	public class MyLPPieChart extends TextView implements CompositedComponent {
		private Paint strokePaint;
		private Paint fillPaint;
		private LPSector pressedSector;
		private LPSector selectedSector;

		public MyLPPieChart(Context context) {
			super(context);
			paint = getPaint();
			paint.setAntiAlias(true);
		}

		/**
		 * calculate the angle of current point (in this circle)
		 * 
		 * @param x
		 *            - the x point coordinate
		 * @param y
		 *            - the y point coordinate
		 * @return the angle of current point (in this circle)
		 */

		private int angleOf(float x, float y) {
			// Angle in whole degrees from the centre to (x, y) in canvas terms: 0 at the right,
			// growing clockwise because screen y points down. acos of the x offset gives 0 to 180
			// and points above the centre become 360 - ang. Example: centre (100,100), point
			// (100,50): len 50, acos(0) = 90, above the centre, so 270. The centre itself yields
			// NaN, which the int cast turns into 0.
			float len = (float) Math.sqrt((x - centerX) * (x - centerX) + (y - centerY)
					* (y - centerY));
			int ang = (int) (Math.acos((x - centerX) / len) * 180 / Math.PI);
			ang = y < centerY && ang != 0 ? 360 - ang : ang;
			return ang;
		}

		/**
		 * @return the sector which is under the "FIXEDPOINT"
		 */
		private LPSector findSectorAt() {
			LPSector ret = null;
			int size = sectorList_.size();
			for (int i = 0; i < size; i++) {
				LPSector mSector = (LPSector) sectorList_.get(i);
				// Two cases: a sector starting below 90 whose end passes 90, and one starting
				// above 90 that wraps, where its end minus 360 must pass 90. A sector starting
				// exactly at 90 matches neither.
				if ((mSector.sectorValue < FIXEDPOINT && FIXEDPOINT < (mSector.sectorValue + mSector.sweep))
						|| (mSector.sectorValue > FIXEDPOINT && FIXEDPOINT < mSector.sectorValue
								+ mSector.sweep - 360)) {
					ret = mSector;
					return ret;
				}
			}
			return ret;
		}

		/**
		 * draw the pie
		 * 
		 * @param canvas
		 */
		private void drawPie(Canvas canvas) {
			fillPaint = new Paint();
			strokePaint = new Paint();
			strokePaint.setAntiAlias(true);
			RadialGradient rg = new RadialGradient(centerX, centerY, radius, new int[] {
					Color.parseColor("#dd000000"), Color.parseColor("#00ffffff"),
					Color.parseColor("#bbaaaaaa"), Color.parseColor("#bb111111"),
					Color.parseColor("#33000000") }, new float[] { 0, 0.75f, 0.85f, 0.9f,
					1.25f }, Shader.TileMode.MIRROR);
			strokePaint.setShader(rg);
			int count = sectorList_.size();
			fillPaint.setAntiAlias(true);

			// Wedges use 15/16 of the radius in integer math; e.g. radius 160 gives a box 150
			// pixels out from the centre on each side.
			RectF rect = new RectF(centerX - radius * 15 / 16, centerY - radius * 15 / 16, centerX
					+ radius * 15 / 16, centerY + radius * 15 / 16);

			for (int i = 0; i < count; i++) {
				fillPaint.setColor(((LPSector) sectorList_.get(i)).color);
				fillPaint.setTextSize(((LPSector) sectorList_.get(i)).fontSize_);
				// useCenter true draws closed wedges from sectorValue through sweep degrees.
				canvas.drawArc(rect, ((LPSector) sectorList_.get(i)).sectorValue,
						((LPSector) sectorList_.get(i)).sweep, true, fillPaint);
				drawLabel(canvas, ((LPSector) sectorList_.get(i)));
			}
		}

		/**
		 * draw the title of the sector
		 * 
		 * @param canvas
		 * @param sector
		 */
		private void drawLabel(Canvas canvas, LPSector sector) {
			// The label sits at half the radius along the sector's mid-angle, shifted left by half
			// its width and down by 3/8 of the text size so it centres on that point. Example:
			// start 0, sweep 90, radius 160: angle 45, so x = centerX + 56.6 - width/2.
			String value = sector.getPropertyByName("value");
			if (value != null) {
				// paint is this TextView's own paint, so setTextSize also sets the size used by
				// measureText and drawText below.
				setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) sector.fontSize_);
				paint.setColor(sector.fontColor_);
				if (sector.fontColor_ > 0) {
					paint.setColor(sector.fontColor_);
				}
				double angle = (sector.sectorValue + sector.sweep / 2) % 360;
				// this code is for translate the text
				float x = (float) centerX
						+ (float) (0.5f * radius * Math.cos(Math.toRadians(angle)))
						- paint.measureText(value) / 2;
				float y = (float) centerY + (float) (0.5f * radius * Math.sin(Math.toRadians(angle)));
				float offset = (int) (paint.getTextSize() * 3) >> 2;

				canvas.drawText(value, x, (float) (y + 0.5 * offset), paint);
			}
		}

		/**
		 * rotate all sectors by the angle moved between the old and the new touch point
		 */
		private boolean rotateSectors(float x, float y, float oldx, float oldy) {
			// step is the angle change between touch points; a jump beyond ±300 means the drag
			// crossed the 0/360 seam, so it becomes one degree in the crossing's direction.
			// Example: old 359, new 1 gives -358, replaced by 1. Start angles are then brought
			// into [0, 360), and the method always returns true.
			boolean updated = false;
			int ang1 = angleOf(oldx, oldy);
			int ang2 = angleOf(x, y);
			int step = ang2 - ang1;
			if (step < -300) {
				step = 1;
			} else if (step > 300) {
				step = -1;
			}
			int size = sectorList_.size();
			for (int i = 0; i < size; i++) {
				((LPSector) sectorList_.get(i)).sectorValue += step;
				((LPSector) sectorList_.get(i)).sectorValue %= 360;
				if (((LPSector) sectorList_.get(i)).sectorValue < 0) {
					((LPSector) sectorList_.get(i)).sectorValue += 360;
				}
			}
			updated = true;
			return updated;
		}

		/**
		 * rotate the pie to fix which is under the "FIXEDPOINT"
		 */
		private boolean alignSector(LPSector mSector) {
			boolean updated = false;
			// The target start puts the sector's middle on 90 degrees; e.g. sweep 60 gives 60.
			// Nothing moves when the truncated start already matches, and then false is returned.
			float des = FIXEDPOINT - mSector.sweep / 2;
			des = des < 0 ? des + 360 : des;
			if ((int) mSector.sectorValue != (int) des) {
				// For a start beyond 270 the target gets 360 added, so the pie turns forward past
				// the seam; e.g. start 300 with target 60 gives step 120 instead of -240. Every
				// sector shifts by the same step and values are not wrapped here.
				des = mSector.sectorValue > FIXEDPOINT + 180 ? des + 360 : des;
				float step = des - mSector.sectorValue;
				int size = sectorList_.size();
				for (int i = 0; i < size; i++) {
					((LPSector) sectorList_.get(i)).sectorValue += step;
				}
				updated = true;
			}
			return updated;
		}

		/**
		 * calculate the angle of every sector, the selected one is shown at FIXEDPOINT
		 */
		void layoutSectors() {
			// Each sweep is percent times 360, laid end to end from 0; a sweep that would pass 360
			// is clipped to what remains and negatives become 0. Example: 0.5, 0.3, 0.4 give
			// sweeps 180, 108, 72 starting at 0, 180, 288. A missing or non-numeric percent makes
			// parsing throw.
			float tempValue;
			float angleValue;
			int size = sectorList_.size();
			int i = 0;
			for (tempValue = 0; i < size; i++) {
				final LPSector mSector = (LPSector) sectorList_.get(i);
				angleValue = (float) (Double.parseDouble(mSector.getPropertyByName("percent")) * 360);
				angleValue = (angleValue + tempValue) > 360 ? (360 - tempValue) : angleValue;
				angleValue = angleValue < 0 ? 0 : angleValue;
				mSector.sectorValue = tempValue;
				mSector.sweep = angleValue;
				tempValue += angleValue;
			}
			// checking if any selected
			LPSector selSector = null;
			// Only the first sector whose selected property trims to "selected" counts; its value
			// becomes the chart value and it is rotated under the fixed point.
			for (int i1 = 0; i1 < size; i1++) {
				String state;
				if ((state = ((LPSector) sectorList_.get(i1)).getPropertyByName("selected")) != null
						&& state.trim().equals("selected")) {
					selSector = ((LPSector) sectorList_.get(i1));
					break;
				}
			}
			if (selSector != null) {
				String value = (String) selSector.property_.get("value");
				property_.put("value", value);
				selectedSector = selSector;
				alignSector(selSector);
			}
		}

		@Override
		public void onDraw(Canvas canvas) {
			drawPie(canvas);
		}

		@Override
		public Component composited() {
			return LPPieChart.this;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean retValue = false;
			switch (event.getAction()) {
			// Consuming the down event makes the view receive the following move and up events.
			case MotionEvent.ACTION_DOWN:
				touchX = event.getX();
				touchY = event.getY();
				return true;
			case MotionEvent.ACTION_MOVE:
				float x = event.getX();
				float y = event.getY();
				retValue = rotateSectors(x, y, touchX, touchY);
				touchX = event.getX();
				touchY = event.getY();
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				// On release the sector spanning 90 degrees is stored and aligned; onclick runs
				// only when it differs from the last selected sector, which it then replaces, and
				// its result becomes the return value.
				pressedSector = findSectorAt();
				if (pressedSector != null) {
					property_.put("value", (String) pressedSector.property_.get("value"));
					retValue = alignSector(pressedSector);
				}
				invalidate();
				if (selectedSector == pressedSector || pressedSector == null)
					break;
				String onClick = (String) pressedSector.property_.get("onclick");
				retValue = onClick(onClick);
				selectedSector = pressedSector;
				break;
			default:
				break;
			}
			return retValue;
		}
	}

	/**
	 * @inheriteddoc
	 */
	@Override
	public void initRealView(Activity context, String xmlPath) {
		realView_ = new MyLPPieChart(context);

		centerBitmap = Utils.getBitmapFromResources(context, "cakeCenter.png");
		pointerBitmap = Utils.getBitmapFromResources(context, "cakePointer.png");
	}
	
	@Override
	public void releaseResource(Component comp) {
		
		// The base release runs first; the isRecycled checks and nulling let a repeated call skip
		// recycling.
		super.releaseResource(this);
		
		if (centerBitmap != null && !centerBitmap.isRecycled()) {
			centerBitmap.recycle();
		}
		centerBitmap = null;
		if (pointerBitmap != null && !pointerBitmap.isRecycled()) {
			pointerBitmap.recycle();
		}
		pointerBitmap = null;
	}

	/**
	 * @inheriteddoc
	 */
	@Override
	public void mouldH() throws Exception {
		super.mouldH();
		MyLPPieChart realView_ = (MyLPPieChart) this.realView_;
		// With no sectors the method returns early, leaving radius and centre at 0.
		if (sectorList_ == null || sectorList_.isEmpty()) {
			return;
		}

		AbsoluteLayout.LayoutParams layout = (AbsoluteLayout.LayoutParams) realView_.getLayoutParams();

		// With no width set, the first sector's width_ or 200 scaled units is used; height is then
		// kept at least 20 scaled units above width.
		if (((AbsoluteLayout.LayoutParams) realView_.getLayoutParams()).width <= 0) {
			layout.width = ((LPSector) sectorList_.get(0)).width_ > 0 ? ((LPSector) sectorList_
					.get(0)).width_ : Utils.getScaledValueX(200);
			layout.height = Utils.getScaledValueX(20) + layout.width;
			realView_.setLayoutParams(layout);
		}

		if (layout.height - layout.width < Utils.getScaledValueX(20)) {
			layout.height = layout.width + Utils.getScaledValueX(20);
			realView_.setLayoutParams(layout);
		}

		// Radius is half the smaller side, e.g. width 320, height 340 gives radius 160 and centre
		// (160,160).
		radius = Math.min(layout.width, layout.height) >> 1;

		centerX = radius;
		centerY = radius;

		realView_.layoutSectors();

		// Resize Bitmap
		float scaledWidth = (layout.width / 3f) / centerBitmap.getWidth();
		Matrix matrix = new Matrix();
		matrix.postScale(scaledWidth, scaledWidth);
		centerBitmap = Bitmap.createBitmap(centerBitmap, 0, 0, centerBitmap.getWidth(),
				centerBitmap.getHeight(), matrix, false);
		scaledWidth = (radius / 5f) / pointerBitmap.getWidth();
		matrix = new Matrix();
		matrix.postScale(scaledWidth, scaledWidth);
		pointerBitmap = Bitmap.createBitmap(pointerBitmap, 0, 0, pointerBitmap.getWidth(),
				pointerBitmap.getHeight(), matrix, false);

	}

}
