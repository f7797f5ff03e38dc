/*
 * Base class for map layers whose hooks all do nothing. The four-argument draw falls back to the
 * three-argument one and asks for no further frame. Every input hook returns false, reporting the
 * event as not handled.
 */
package com.veltebex.mapapi;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * 地图覆盖物的基类：MapView 按列表顺序绘制各层，并把点击、触摸、轨迹球和按键依次交给它们；
 * 默认什么也不画，事件一概不处理。
 */
public abstract class Overlay {

	protected Overlay() {
	}

	/**
	 * Empty by default; a layer that draws the same way each frame and never animates only needs
	 * to override this form.
	 */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** MapView 每帧调用此方法；返回 true 表示还要接着重绘 */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		// A subclass that overrides only the three-argument draw is still painted every frame, and
		// returning false means it never requests another frame.
		draw(canvas, mapView, shadow);
		return false;
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}

	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}

	public boolean onTrackballEvent(MotionEvent event, MapView mapView) {
		return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event, MapView mapView) {
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event, MapView mapView) {
		return false;
	}

	/** 可吸附到点上的覆盖物 */
	public interface Snappable {
		boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView);
	}
}
