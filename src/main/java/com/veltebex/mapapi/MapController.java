package com.veltebex.mapapi;

import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.veltebex.lingtumap.constants.Constant;
import com.veltebex.lingtumap.map.FpsRunnable;
import com.veltebex.lingtumap.map.GridMapNamingDirectory;
import com.veltebex.lingtumap.util.GridMapUtil;

/**
 * 地图浏览控制器
 * <p>
 * 功能：放大，缩小，地图平动等
 * 
 */
public final class MapController implements View.OnKeyListener {

	private final MapView mapView;
	public ZoomTask mZoomTimeTask; // 地图缩放动画任务
	private GeoAnimTask geoAnimator;
	public GeoPoint mGeoPoint;
	private PanTask panAnimator;

	MapController(final MapView mapView1) {
		mapView = mapView1;
	}

	/**
	 * Starts an animated scroll of the map when the user performs a fling
	 * gesture on the screen.
	 * 
	 * @param velX 横向速度
	 * @param velY 纵向速度
	 */
	final public void animateTo(float velX, float velY) {
		// Each fling creates a new PanTask. stopAnimation and stopPanning reach only GeoAnimTask.
		panAnimator = new PanTask(this.mapView.mHandler);
		panAnimator.startFling(velX, velY);
	}

	/**
	 * Starts an animated scroll of the map over a given distance.
	 * 
	 * @param geopoint
	 */
	final public void animateTo(GeoPoint geopoint) {
		geoAnimator = new GeoAnimTask(this.mapView.mHandler);
		// Starts from the current center, with longitude before latitude in E5 units.
		geoAnimator.start(mapView.state.mCenterLng, mapView.state.mCenterLat, geopoint.getLongitudeE5(), geopoint
				.getLatitudeE5());
	}

	/**
	 * Starts an animated scroll of the map over a given distance. When the
	 * animation is over the Message object passed is sent to its target
	 * Handler.
	 * 
	 * @param geopoint 作为参考的经纬度
	 * @param msg 消息
	 */
	final public void animateTo(GeoPoint geopoint, Message msg) {
		geoAnimator = new GeoAnimTask(this.mapView.mHandler, msg);
		geoAnimator.start(mapView.state.mCenterLng, mapView.state.mCenterLat, geopoint.getLongitudeE5(), geopoint
				.getLatitudeE5());
	}

	/**
	 * Starts an animated scroll of the map over a given distance. When the
	 * animation is over the Runnable will be called.
	 * 
	 * @param geopoint 作为参考的经纬度
	 * @param action 动画结束后执行的动作
	 */
	final public void animateTo(GeoPoint geopoint, Runnable action) {
		geoAnimator = new GeoAnimTask(this.mapView.mHandler, action);
		geoAnimator.start(mapView.state.mCenterLng, mapView.state.mCenterLat, geopoint.getLongitudeE5(), geopoint
				.getLatitudeE5());
	}

	/**
	 * Handle key press events
	 * 不处理按键事件
	 * 
	 * @param v View
	 * @param keyCode int
	 * @param event KeyEvent
	 * @return return false
	 */
	@Override
	final public boolean onKey(View v, int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * 与{@link #scrollBy}效果一致
	 * @param x
	 * @param y
	 */
	public void panOffset(int x, int y) {
		// Turns a pixel offset from the screen center into the new center. On a 480-wide view,
		// x=10 picks map pixel 250.
		int mapX = mapView.state.mWidth / 2 + x;
		int mapY = mapView.state.mHeight / 2 + y; // 刚好错位一个半屏，就是像素的偏移
		int[] mLontitudeAndLatitude = GridMapNamingDirectory.pels2LatLonM(mapX, mapY, mapView.state);
		mapView.state.changeCenter(mLontitudeAndLatitude[0], mLontitudeAndLatitude[1]);
	}

	/**
	 * 控制地图以偏移量在水平和竖直方向移动．这样可以使地图的一个特定点能够有效地移动到屏幕的中心位置．
	 * 
	 * @param x 偏移量 x 轴
	 * @param y 偏移量 y 轴
	 */
	final public void scrollBy(int x, int y) { // 偏移量
		int mapX = mapView.state.mWidth / 2 + x;
		int mapY = mapView.state.mHeight / 2 + y; // 刚好错位一个半屏，就是像素的偏移
		int[] mLontitudeAndLatitude = GridMapNamingDirectory.pels2LatLonM(mapX, mapY, mapView.state);
		mapView.state.changeCenter(mLontitudeAndLatitude[0], mLontitudeAndLatitude[1]);
	}

	/**
	 * 控制地图，从而直接定位于某个特定的经纬坐标的中心位置。
	 * 
	 * @param geopoint 新的中心点
	 */
	final public void setCenter(GeoPoint geopoint) {
		// Sets the center directly, with no animation and no redraw.
		mapView.state.mCenterLat = geopoint.getLatitudeE5();
		mapView.state.mCenterLng = geopoint.getLongitudeE5();
	}

	public void setMessageHandler(final Handler handler) {
		this.mapView.mclientHandler = handler;
	}

	/**
	 * 该方法用于设置当前地图的放大率，放大率的范围是从4到17。
	 * 
	 * @param zoom 放大比率
	 * @return 修正后的比率
	 */
	final public int setZoom(int zoom) {

		// Clamped to 4..17: 3 becomes 4 and 20 becomes 17.
		if (zoom < 4) // 放大值不能小于4
			zoom = 4;
		else if (zoom > 17)// 放大值不能大于17
			zoom = 17;

		mapView.state.mScale = zoom;

		return zoom;
	}

	/**
	 * 结束动画功能，如果 jumpToFinish为真，地图将直接跳转至动画的最终位置。
	 * 
	 * @param jumpToFinish
	 */
	final public void stopAnimation(boolean jumpToFinish) {
		if (geoAnimator != null) {
			// Cancelled first so a later frame cannot overwrite the jumped-to center.
			geoAnimator.cancel();
			MapView.load.mDisableLoad = false;
			if (jumpToFinish)
				geoAnimator.jumpToTarget();
			mapView.invalidate();
		}
		geoAnimator = null;
	}

	/**
	 * 结束移动的动画效果。
	 */
	final public void stopPanning() {
		stopAnimation(false);
	}

	/**
	 * 按倍率放大地图。
	 * 返回值显示这些操作是否有效。
	 * 
	 * @return boolean
	 */
	public final boolean zoomIn() {

		// 按倍率放大地图
		if (mapView.enumDisplay != MapView.EnumDisplayType.Normal)
			return false; // 若正在缩放，忽略最新操作
		// Created once and reused. zoomIn refuses while enumDisplay is not Normal, and ZoomTask
		// sets it back to Normal when it finishes.
		if (mZoomTimeTask == null)
			mZoomTimeTask = new ZoomTask(this.mapView.mHandler);
		mZoomTimeTask.zoomIn2();

		return true;
	}

	/**
	 * 为了允许放大和缩小的时候有指定的焦点（这里指定的焦点是指当进行放大等操作时，地图的中心并不变化，而是确定的x,y点不变化）。
	 * 返回值显示这些操作是否有效。
	 * 
	 * @param x 固定点的x坐标
	 * @param y 固定点的y坐标
	 * @return 放大操作是否成功
	 */
	public final boolean zoomInFixing(int x, int y) {
		// 保持固定点缩放
		GeoPoint pt = mapView.getProjection().fromPixels(x, y);
		boolean zoomInActionOK = zoomIn();

		if (zoomInActionOK == true) {
			// ZoomTask keeps the fixed point under (x,y) once the scale has changed.
			mZoomTimeTask.fixPoint = pt;
			mZoomTimeTask.fixX = x;
			mZoomTimeTask.fixY = y;
		}

		return zoomInActionOK;
	}

	/**
	 * 按倍率缩小地图
	 * 
	 * @return 是否缩小成功
	 */
	public final boolean zoomOut() {
		if (mapView.enumDisplay != MapView.EnumDisplayType.Normal)
			return false; // 若正在缩放，忽略最新操作

		if (mZoomTimeTask == null)
			mZoomTimeTask = new ZoomTask(this.mapView.mHandler);
		mZoomTimeTask.zoomOut2();

		return true;

	}

	/**
	 * 为了允许放大和缩小的时候有指定的焦点（这里指定的焦点是指当进行放大等操作时，地图的中心并不变化，而是确定的x,y点不变化）。
	 * 返回值显示这些操作是否有效。
	 * 
	 * @param x 固定点的x坐标
	 * @param y 固定点的y坐标
	 * @return 缩小操作是否成功
	 */
	public final boolean zoomOutFixing(int x, int y) {

		// 保持固定点缩放
		GeoPoint pt = mapView.getProjection().fromPixels(x, y); // 获取固定点的地理坐标
		boolean zoomOutActionOK = zoomOut();

		if (zoomOutActionOK == true) {
			mZoomTimeTask.fixPoint = pt;
			mZoomTimeTask.fixX = x;
			mZoomTimeTask.fixY = y;
		}

		return zoomOutActionOK;
	}

	/**
	 * 该方法调整比例尺，使指定的经纬度区间能够显示在当前地图区域中。
	 * 
	 * @param spanAltitudeInMicroDegree 纬度跨度
	 * @param spanLongitudeInMicroDegree 经度跨度
	 */
	final public void zoomToSpan(int spanAltitudeInMicroDegree, int spanLongitudeInMicroDegree) {
		boolean b_fitLongitude, b_fitLatitude;
		b_fitLongitude = b_fitLatitude = false;

		int acturalZoom = mapView.state.mScale;

		// Only lowers the scale from the current one. It stops once the span fits in 90% of the
		// width and the height, or once it reaches Constant.SCALE_MIN.
		while (b_fitLongitude == false || b_fitLatitude == false) {
			b_fitLongitude = true;
			b_fitLatitude = true;
			if (GridMapUtil.getEachPelsNTUM(acturalZoom) * mapView.state.mWidth * 0.9 < spanLongitudeInMicroDegree)
				// 0.9是一个系数，（地图上的spanLongitudeInMicroDegree经度差与实际的差距不能有太大的差距）
				b_fitLongitude = false;

			if (GridMapUtil.getEachPelsNTUM(acturalZoom) * mapView.state.mHeight * 0.9 < spanAltitudeInMicroDegree)
				b_fitLatitude = false;

			if (b_fitLongitude == false || b_fitLatitude == false) {
				if (acturalZoom > Constant.SCALE_MIN) {
					acturalZoom--;// 找到地图上正好合适显示的大小,acturalZoom是当前该区域合适显示的scale
				} else {
					break;
				}
			}
		}

		mapView.state.mScale = acturalZoom; // reset
		mapView.invalidate();

	}

	/**
	 * 滑动惯性动画
	 */
	private class PanTask extends FpsRunnable {

		float velocityX, velocityY;

		public PanTask(Handler handler) {
			super(handler, 20); // 20 fps
		}

		public void startFling(float velX, float velY) { // 速度：移动，算法实现使得滑动后减速平滑
			// Turns px/s into pixels per frame, negated so the map follows the finger. 1000 px/s
			// over a 50 ms frame gives 50 px.
			velocityX = -(velX * this.mTimeInterval / 1000);
			velocityY = -(velY * this.mTimeInterval / 1000);
			super.start();
		}

		@Override
		public void run() {
			panOffset((int) velocityX, (int) velocityY);
			// Decays 30% per frame. A 50 px start falls below 1 px after 11 frames.
			velocityX *= 0.7f;
			velocityY *= 0.7f;
			if (Math.abs(velocityX) >= 1.0 || Math.abs(velocityY) >= 1.0) {
				nextFrame();
				mapView.invalidate();
			} else {
				stop();
				MapView.load.mDisableLoad = false;
				mapView.invalidate();
			}
		}
	}

	/*
	 * 平移到指定经纬度的动画，结束时发送消息或执行Runnable（均可为null）。
	 */
	private class GeoAnimTask extends FpsRunnable {
		private Message message;
		private Runnable callback;

		double stepLng, stepLat; // steped start to end
		double curLng, curLat; // current
		int startLng, startLat; // start
		int targetLng, targetLat; // target

		public GeoAnimTask(Handler handler) {
			super(handler, 20);
		}

		public GeoAnimTask(Handler handler, Message msg) {
			super(handler, 20); // 20fps
			message = msg;
		}

		public GeoAnimTask(Handler handler, Runnable pRunnable) {
			super(handler, 20); // 20fps
			callback = pRunnable;
		}

		public void cancel() {
			super.stop();
		}

		public void start(int sLng, int sLat, int tLng, int tLat) {
			startLng = sLng;
			startLat = sLat;
			targetLng = tLng;
			targetLat = tLat;
			// Moves a sixth of the distance per frame: 600 units take 6 frames of 100. The
			// animation ends when within 1 unit of the target.
			stepLng = (targetLng - startLng) / 6.0;
			stepLat = (targetLat - startLat) / 6.0;
			curLng = startLng;
			curLat = startLat;

			// Tile loading stays off until the final frame turns it back on.
			MapView.load.mDisableLoad = true;
			super.start(); // 20fps
		}

		public void jumpToTarget() {
			setCenter(new GeoPoint(targetLat, targetLng));
		}

		@Override
		public void run() {
			curLng += stepLng;
			curLat += stepLat;
			// The cast truncates toward zero.
			mapView.state.mCenterLng = (int) curLng;
			mapView.state.mCenterLat = (int) curLat;

			if (Math.abs(curLng - targetLng) < 1 && Math.abs(curLat - targetLat) < 1) { // completed
				stop();
				if (message != null) {
					message.sendToTarget();
				}
				if (callback != null) {
					// Posted to the handler rather than run inside this frame.
					mHandler.post(callback); // 执行Runnable
				}
				MapView.load.mDisableLoad = false;
				mapView.invalidate();
			} else {
				nextFrame();
				mapView.invalidate();
			}
		}
	}

	/**
	 * 进行缩放的处理类
	 */
	class ZoomTask extends FpsRunnable {
		final int durationMs = 300; // 动画总时长
		public float scale = 1f; // 当前的缩放综合系数
		private float scaleStep = 1f; // 缩放步长
		private float scaleTarget = 1f; // 目标系数：0.5 or 2
		GeoPoint fixPoint; // 缩放时保持不动的点，可为null
		int fixX, fixY;

		// 缩小初始化
		public void zoomOut2() {
			MapView.load.mDisableLoad = true;
			mapView.enumDisplay = MapView.EnumDisplayType.ZoomOut;
			// The step is the n-th root of 0.5, with n = durationMs / mTimeInterval in integer
			// division, so scale reaches 0.5 after n frames. At 50 ms, n=6 and the step is about
			// 0.891.
			scaleStep = (float)Math.pow(0.5, 1f / (durationMs / mTimeInterval));
			scaleTarget = 0.5f; // 缩小
			scale = 1.0f;
			super.start();
		}

		// 放大初始化
		public void zoomIn2() {
			MapView.load.mDisableLoad = true;

			mapView.enumDisplay = MapView.EnumDisplayType.ZoomIn;

			// 缩放计数单位
			scaleStep = (float)Math.pow(2, 1f / (durationMs / mTimeInterval));
			scaleTarget = 2f; // 放大
			scale = 1.0f;
			super.start();
		}
		
		public ZoomTask(Handler handler) {
			super(handler, 20);
		}
		
		@Override
		public void run() {
			scale *= scaleStep;
			// Float products drift, so the target is matched within 0.01. The scale level in state
			// changes only here, after the animation.
			if (Math.abs(scale - scaleTarget) < 0.01) {
				stop(); // 停止缩放
				if (mapView.enumDisplay == MapView.EnumDisplayType.ZoomIn)
					mapView.state.zoomIn();
				else
					mapView.state.zoomOut();

				mapView.enumDisplay = MapView.EnumDisplayType.Normal;
				if (fixPoint != null) {
					Point pointfix = new Point();
					mapView.getProjection().toPixels(fixPoint, pointfix); // 固定点转换成屏幕的坐标点
					// Scrolls by how far the fixed point moved on screen, so it returns under (x,y).
					MapController.this.scrollBy(pointfix.x - fixX, pointfix.y - fixY); // 平移操作
					fixPoint = null;
				}
				MapView.load.mDisableLoad = false;
				mapView.postInvalidate(); // 重绘一次
			} else {
				nextFrame(); // 安排下一帧
				mapView.postInvalidate();
			}
		}
	}
}
