/*
 * Listens to the enabled GPS and network providers and turns each fix into a GeoPoint in units of
 * 1e-5 degrees. It draws an accuracy circle and a dot at that point. Each fix resets the blink
 * state, and the first fix of a session starts a repeating LocationBlinkTask timer. While
 * blinking, draw skips the dot whenever blinkOn is false. Tasks queued by runOnFirstFix before any
 * fix are posted to mapView's handler through PendingTasksRunner once the first fix arrives.
 */
package com.veltebex.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.LinkedList;
import java.util.Timer;

/**
 * 我的位置图层：从系统定位服务取位置，在地图上画出位置点和精度圈；
 * 每次得到新位置后位置点闪烁一阵（LocationBlinkTask），首次定位后执行 runOnFirstFix 排下的任务。
 */
public class MyLocationOverlay extends Overlay implements LocationListener {
	/** 闪烁间隔（毫秒） */
	private static final long BLINK_PERIOD = 500;

	LinkedList<Runnable> pendingTasks = new LinkedList<Runnable>();
	int tickCount;
	boolean blinkOn;
	boolean blinkOff;
	boolean blinking;
	MapView mapView;

	private final LocationManager locationManager;
	private boolean enabled;
	private Location lastFix;
	private GeoPoint myLocation;
	private Timer blinkTimer;
	private final Paint paint = new Paint();

	public MyLocationOverlay(MapActivity context, MapView mapView) {
		this.mapView = mapView;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		paint.setAntiAlias(true);
	}

	/** 开始定位（GPS 与网络中已开启的），返回是否有可用的定位源 */
	public synchronized boolean enableMyLocation() {
		// enabled is reset first, so the result reflects only the providers enabled at this call.
		enabled = false;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (locationManager.isProviderEnabled(provider)) {
				// Updates come at most every 2000 ms or 10 m of movement, and are delivered on the
				// main looper.
				locationManager.requestLocationUpdates(provider, 2000, 10, this, Looper.getMainLooper());
				enabled = true;
			}
		}
		return enabled;
	}

	/** 停止定位和闪烁 */
	public synchronized void disableMyLocation() {
		locationManager.removeUpdates(this);
		enabled = false;
		if (blinkTimer != null) {
			blinkTimer.cancel();
			blinkTimer = null;
		}
		blinking = false;
	}

	/** 已有位置时立即执行并返回 true，否则排到首次定位后执行 */
	public synchronized boolean runOnFirstFix(Runnable runnable) {
		if (myLocation != null) {
			// With a fix already known, the task runs on the calling thread while the overlay's
			// lock is held.
			runnable.run();
			return true;
		}
		pendingTasks.add(runnable);
		return false;
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		boolean first = myLocation == null;
		lastFix = location;
		// For example, latitude 39.9 becomes 3990000; the int cast truncates toward zero.
		myLocation = new GeoPoint((int) (location.getLatitude() * 1e5), (int) (location.getLongitude() * 1e5));
		tickCount = 0;
		blinking = true;
		// The timer is created once and reused across fixes until disableMyLocation cancels it and
		// sets it to null.
		if (blinkTimer == null) {
			blinkTimer = new Timer();
			blinkTimer.schedule(new LocationBlinkTask(this), BLINK_PERIOD, BLINK_PERIOD);
		}
		if (first) {
			// Only the first fix posts the queued tasks; later fixes just redraw.
			mapView.mHandler.post(new PendingTasksRunner(this));
		}
		mapView.postInvalidate();
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/** 闪烁中只在亮的半周期画位置点 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || myLocation == null || (blinking && !blinkOn)) {
			return;
		}
		Projection pj = mapView.getProjection();
		Point p = pj.toPixels(myLocation, new Point());
		// lastFix is set together with myLocation, so it is non-null once the myLocation check
		// above has passed.
		if (lastFix.hasAccuracy()) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0x305080FF);
			// Converts the accuracy, given in meters, into a pixel radius through the map
			// projection.
			canvas.drawCircle(p.x, p.y, pj.metersToEquatorPixels(lastFix.getAccuracy()), paint);
		}
		paint.setColor(0xFF2060E0);
		canvas.drawCircle(p.x, p.y, 8, paint);
		paint.setColor(0xFFFFFFFF);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		canvas.drawCircle(p.x, p.y, 8, paint);
	}
}
