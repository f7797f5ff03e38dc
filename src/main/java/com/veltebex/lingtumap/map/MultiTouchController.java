/*
 * Turns touch events into dragging and pinch-scaling of one canvas object. Once enough fingers are
 * down, startGesture asks the canvas for the object under the touch point and records the object's
 * offset and scale, together with the starting midpoint, span and finger count. Each move derives
 * a new offset from the midpoint's displacement, and a new scale from the ratio of the spans. A
 * change in finger count ends the gesture with selectObject(null), then restarts it with the
 * fingers left. The PointInfo and PositionAndScale instances are reused across events.
 */
package com.veltebex.lingtumap.map;

import android.view.MotionEvent;

import com.veltebex.lingtumap.util.ReflectForVersionUtil;

/**
 * 多点触摸控制：两指（或 handleSingleTouchEvents 时一指）按下时选中画布上的对象并记下它的位置和比例，
 * 移动时按两指中点的位移和两指间距的变化算出新的位置和比例交给画布，抬起时取消选中。
 */
public class MultiTouchController {

	private final MultiTouchObjectCanvas objectCanvas;
	private final boolean handleSingleTouchEvents;
	private final ReflectForVersionUtil reflectUtil = new ReflectForVersionUtil();
	private final PointInfo currPt = new PointInfo();
	private final PositionAndScale startPosAndScale = new PositionAndScale();
	private final PositionAndScale newPosAndScale = new PositionAndScale();

	private Object selectedObject = null;
	private float startX, startY, startSpan;
	private int startCount;

	/**
	 * @param objectCanvas 被拖动、缩放的画布
	 * @param handleSingleTouchEvents 为 false 时单指事件不处理（留给调用者）
	 */
	public MultiTouchController(MultiTouchObjectCanvas objectCanvas, boolean handleSingleTouchEvents) {
		this.objectCanvas = objectCanvas;
		this.handleSingleTouchEvents = handleSingleTouchEvents;
	}

	/** 返回 true 表示事件属于一次多点手势（已处理） */
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction() & ReflectForVersionUtil.ACTION_MASK;
		int count = event.getPointerCount();
		int minCount = handleSingleTouchEvents ? 1 : 2;
		reflectUtil.setMotionEvent(event);
		// 抬起的那根手指不再计入
		boolean up = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
				|| action == ReflectForVersionUtil.ACTION_POINTER_UP;
		// On up, cancel or pointer-up, the lifted finger is not counted. For example, two fingers
		// and a pointer-up give numPoints 1 and isDown false.
		currPt.set(this, count, up ? count - 1 : count, !up);

		if (selectedObject == null) {
			// A gesture starts only on a non-up event with at least minCount fingers. true is
			// returned even when no object lies under the point, and selectedObject then stays
			// null.
			if (currPt.numPoints < minCount || up) {
				return false;
			}
			startGesture();
			return true;
		}
		// For example, a two-finger pinch (startCount 2) that gains a third finger sees numPoints
		// 3, so the gesture ends and restarts with three fingers.
		if (currPt.numPoints < minCount || currPt.numPoints != startCount) {
			// 手指数变化：结束本次手势，剩下的手指够数时重新开始
			objectCanvas.selectObject(null, currPt);
			selectedObject = null;
			if (currPt.numPoints >= minCount && !up) {
				startGesture();
			}
			return true;
		}
		if (action == MotionEvent.ACTION_MOVE) {
			float scale = startPosAndScale.getScale();
			// Scale changes only for gestures begun with more than one finger and a nonzero span.
			// For example, start scale 1.0 and a span going from 100 to 150 give 1.5; a one-finger
			// drag keeps the scale.
			if (startCount > 1 && startSpan > 0) {
				scale *= currPt.span / startSpan;
			}
			// The offset moves by the midpoint's displacement. For example, start xOff 10, startX
			// 200 and current x 230 give xOff 40.
			newPosAndScale.set(startPosAndScale.getXOff() + currPt.x - startX, startPosAndScale.getYOff() + currPt.y
					- startY, true, scale, false, scale, scale, false, 0);
			objectCanvas.setPositionAndScale(selectedObject, newPosAndScale, currPt);
		}
		return true;
	}

	private void startGesture() {
		selectedObject = objectCanvas.getDraggableObjectAtPoint(currPt);
		if (selectedObject == null) {
			return;
		}
		objectCanvas.selectObject(selectedObject, currPt);
		objectCanvas.getPositionAndScale(selectedObject, startPosAndScale);
		startX = currPt.x;
		startY = currPt.y;
		startSpan = currPt.span;
		startCount = currPt.numPoints;
	}

	/** 触摸点信息：前两指的中点、间距，有效手指数和是否按下 */
	public static class PointInfo {
		private float x, y, span;
		private int numPoints;
		private boolean isDown;

		void set(MultiTouchController mtc, int count, int numPoints, boolean isDown) {
			ReflectForVersionUtil r = mtc.reflectUtil;
			this.numPoints = numPoints;
			this.isDown = isDown;
			// Only pointers 0 and 1 are used, so extra fingers do not affect the midpoint or span.
			// count is the raw pointer count, so a finger being lifted still takes part in this
			// event's midpoint.
			float x0 = r.mGetX(0), y0 = r.mGetY(0);
			if (count > 1) {
				float x1 = r.mGetX(1), y1 = r.mGetY(1);
				x = (x0 + x1) / 2;
				y = (y0 + y1) / 2;
				span = (float) Math.hypot(x1 - x0, y1 - y0);
			} else {
				x = x0;
				y = y0;
				span = 0;
			}
		}

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}

		public boolean isDown() {
			return isDown;
		}
	}

	/** 对象的位置（偏移）和比例（不支持分轴缩放和旋转） */
	public static class PositionAndScale {
		private float xOff, yOff, scale = 1f;

		public void set(float xOff, float yOff, boolean updateScale, float scale, boolean updateScaleXY,
				float scaleX, float scaleY, boolean updateAngle, float angle) {
			this.xOff = xOff;
			this.yOff = yOff;
			if (updateScale) {
				// A zero scale is stored as 1; the scaleX, scaleY and angle arguments are ignored.
				this.scale = scale == 0 ? 1f : scale;
			}
		}

		public float getXOff() {
			return xOff;
		}

		public float getYOff() {
			return yOff;
		}

		public float getScale() {
			return scale;
		}
	}

	/** 可被多点触摸拖动、缩放的画布 */
	public static interface MultiTouchObjectCanvas {
		/** 触摸点下的对象，没有时返回 null */
		Object getDraggableObjectAtPoint(PointInfo touchPoint);

		/** 取对象当前的位置和比例 */
		void getPositionAndScale(Object obj, PositionAndScale objPosAndScaleOut);

		/** 设置对象新的位置和比例，返回是否接受 */
		boolean setPositionAndScale(Object obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint);

		/** 选中对象；手势结束时传入 null */
		void selectObject(Object obj, PointInfo touchPoint);
	}
}
