/*
 * Feeds accelerometer readings to a Lua callback on a timer. The constructor publishes this object
 * as the Lua global luaaccelerometer and defines an accelerometer table that forwards to it.
 * setListener starts a Timer whose first tick registers this listener with the sensor and zeroes
 * the readings, and every tick calls the Lua function with this object. onSensorChanged keeps the
 * static accelerometerX, Y and Z current. stopAccelerometer cancels the timer, unregisters the
 * listener and re-arms the flag, so the next setListener registers again.
 */
package com.zalnolia.luafuction;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.dalvanor.sme.ConfigManager;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaObject;
import org.keplerproject.luajava.LuaState;

public class LuaAccelerometer implements SensorEventListener {
	public static float accelerometerX, accelerometerY, accelerometerZ;

	private SensorManager sensorManager_;

	private Sensor sensor_;

	private LuaObject listener_ = null;

	private Timer timer_;

	private int stepTime_ = 1000;

	/**
	 * True while no sensor registration is active. The first timer tick clears it, so registration
	 * happens once per start.
	 */
	private static boolean STOPACCELEROMETER = true;

	public LuaAccelerometer() {
		try {
			Component.LUASTATE.pushObjectValue(this);
			Component.LUASTATE.setGlobal("luaaccelerometer");
			String luahead = "accelerometer = {}; ";
			String luafc1 = "function accelerometer:setListener(listener) luaaccelerometer:setListener(listener);  end;";
			String luafc2 = "function accelerometer:startAccelerometer() luaaccelerometer:startAccelerometer();  end;";
			String luafc3 = "function accelerometer:setAccelerometerInterval (time) luaaccelerometer:setAccelerometerInterval (time);  end;";
			String luafc4 = "function accelerometer:stopAccelerometer() luaaccelerometer:stopAccelerometer();  end;";
			Component.LUASTATE.gc(LuaState.LUA_GCCOLLECT, 0);
			Component.LUASTATE.LdoString(luahead.concat(luafc1).concat(luafc2).concat(luafc3).concat(luafc4));
		} catch (LuaException e) {
			Utils.printException(e);
		}
	}

	/** 销毁计时器和加速计监听器 */
	public void stopAccelerometer() {
		if (timer_ != null)
			timer_.cancel();
		timer_ = null;
		if (sensorManager_ != null) {
			sensorManager_.unregisterListener(this);
		}
		sensorManager_ = null;
		sensor_ = null;
		STOPACCELEROMETER = true;
	}

	/**
	 * 加速器回调时间设置
	 * 
	 * @param time 时间(秒)
	 */
	public void setAccelerometerInterval(float time) {
		// Converts seconds to milliseconds with truncation: 0.5 gives 500. Both 0.0005, which
		// truncates to 0, and any negative time are reset to 1000. Only the next setListener picks
		// up the new value.
		stepTime_ = (int) (time * 1000);
		if (stepTime_ <= 0)
			stepTime_ = 1000;
	}

	/** 启动加速器,取得加速度传感器 */
	public void startAccelerometer() {
		sensorManager_ = (SensorManager) ConfigManager.currentView_.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager_ != null)
			sensor_ = sensorManager_.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	/**
	 * 设置监听器,按回调时间定时调用
	 * 
	 * @param listener Lua回调函数
	 */
	public void setListener(final Object listener) {
		if (listener instanceof LuaObject) {
			listener_ = (LuaObject) listener;
			if (sensorManager_ == null)
				sensorManager_ = (SensorManager) ConfigManager.currentView_.getSystemService(Context.SENSOR_SERVICE);
			// Cancels an earlier timer so that only one keeps calling Lua.
			if (timer_ != null)
				timer_.cancel();
			timer_ = new Timer();
			// The first tick runs at once, then every stepTime_ ms (1000 until
			// setAccelerometerInterval sets it).
			timer_.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						if (STOPACCELEROMETER) {
							STOPACCELEROMETER = false;
							synchronized (this) {
								// The sensor is fetched here if startAccelerometer has not set it,
								// and is then registered.
								if (sensor_ == null)
									sensor_ = sensorManager_.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
								if (sensor_ != null)
									sensorManager_.registerListener(LuaAccelerometer.this, sensor_,
											SensorManager.SENSOR_DELAY_GAME);
								accelerometerX = 0;
								accelerometerY = 0;
								accelerometerZ = 0;
							}
						}
						// The Lua function gets this object as its one argument and is asked for
						// no return values.
						Object[] args = { LuaAccelerometer.this };
						((LuaObject) listener).call(args, 0);
					} catch (LuaException e) {
						Utils.printException(e);
					}
				}
			}, 0, stepTime_);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Axes are remapped by screen shape. In portrait, X and Y are the negated raw x and y.
			// In landscape, raw y=5 and x=2 give X=5 and Y=-2.
			if (Component.SCREENWIDTH < Component.SCREENHEIGHT) {
				accelerometerX = - event.values[0];
				accelerometerY = - event.values[1];
			} else {
				accelerometerX = event.values[1];
				accelerometerY = - event.values[0];
			}
			accelerometerZ = event.values[2];
		}
	}
}
