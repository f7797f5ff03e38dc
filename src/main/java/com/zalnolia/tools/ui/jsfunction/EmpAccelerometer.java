/*
 * Keeps the latest accelerometer reading in static fields that onSensorChanged fills, remapping
 * the axes by screen orientation. startAccelerometer looks up the sensor service and its default
 * accelerometer. setListener runs an AccelerometerScriptTask on a Timer every stepTime_ ms, and
 * this class lends that task firstStart, the sensor and the manager through static accessors.
 * setAccelerometerInterval has to come before setListener, since the period is read when the task
 * is scheduled. stopAccelerometer cancels the timer, unregisters this listener and sets firstStart
 * back to true.
 */
package com.zalnolia.tools.ui.jsfunction;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.LPWebView;
import com.zalnolia.tools.utils.Utils;

import java.util.Timer;

import unnamed.AccelerometerScriptTask;

/**
 * 加速器的JS上下文对象 (同 LuaAccelerometer); 回调按时间间隔收到 (0, Acceleration).
 * <p>
 * <ul>
 *  <li>setListener(callback)</li>
 *  <li>startAccelerometer()</li>
 *  <li>setAccelerometerInterval(time)</li>
 *  <li>stopAccelerometer()</li>
 * </ul>
 * </p>
 */
public class EmpAccelerometer implements SensorEventListener {

	/**
	 * Static, so every instance shares and overwrites the same last reading.
	 */
	public static float accelerometerX, accelerometerY, accelerometerZ;

	/** 为 true 时下一次定时任务做一次传感器设置 */
	private static boolean firstStart = true;

	private SensorManager sensorManager_;

	private Sensor sensor_;

	private Timer timer_;

	/** 回调间隔(毫秒); setAccelerometerInterval 未调用时为 1 秒 */
	private int stepTime_ = 1000;

	/** 销毁计时器和加速计监听器 */
	public void stopAccelerometer() {
		if (timer_ != null)
			timer_.cancel();
		// Cleared because a cancelled Timer cannot schedule again; setListener creates a new one.
		timer_ = null;
		if (sensorManager_ != null)
			sensorManager_.unregisterListener(this);
		sensorManager_ = null;
		sensor_ = null;
		firstStart = true;
	}

	/**
	 * 加速器回调时间设置
	 *
	 * @param time 时间(秒), 不足 1 毫秒时为 1 秒
	 */
	public void setAccelerometerInterval(float time) {
		// Converts seconds to milliseconds: 0.5 becomes 500, while 0.0004 truncates to 0 and falls
		// back to 1000.
		stepTime_ = (int) (time * 1000);
		if (stepTime_ <= 0)
			stepTime_ = 1000;
	}

	/** 启动加速器,取得加速度传感器 */
	public void startAccelerometer() {
		sensorManager_ = (SensorManager) Utils.getActivity().getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager_ != null)
			sensor_ = sensorManager_.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	/**
	 * 设置监听器,按回调时间定时调用页面函数
	 *
	 * @param callBack JS回调函数名
	 */
	public void setListener(LPWebView.MyLPWebView webView, String callBack) {
		if (callBack == null || callBack.length() == 0)
			return;
		if (sensorManager_ == null)
			sensorManager_ = (SensorManager) webView.getContext().getSystemService(Context.SENSOR_SERVICE);
		if (timer_ != null)
			timer_.cancel();
		timer_ = new Timer();
		// A delay of 0 runs the first call at once, then every stepTime_ ms.
		timer_.schedule(new AccelerometerScriptTask(this, webView, callBack), 0, stepTime_);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Portrait negates x and y; landscape swaps the axes.
			if (Component.SCREENWIDTH < Component.SCREENHEIGHT) {
				accelerometerX = -event.values[0];
				accelerometerY = -event.values[1];
			} else {
				// In landscape, x takes the device's y value and y takes the negated x value.
				accelerometerX = event.values[1];
				accelerometerY = -event.values[0];
			}
			accelerometerZ = event.values[2];
		}
	}

	// 供 unnamed.AccelerometerScriptTask 使用

	public static boolean isFirstStart() {
		return firstStart;
	}

	public static void setFirstStart(boolean first) {
		firstStart = first;
	}

	public static Sensor getSensor(EmpAccelerometer a) {
		return a.sensor_;
	}

	public static void setSensor(EmpAccelerometer a, Sensor sensor) {
		a.sensor_ = sensor;
	}

	public static SensorManager getSensorManager(EmpAccelerometer a) {
		return a.sensorManager_;
	}
}
