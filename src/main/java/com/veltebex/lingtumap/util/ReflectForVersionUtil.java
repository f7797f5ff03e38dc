/*
 * Reads pointer coordinates of a MotionEvent through getX(int) and getY(int), which are looked up
 * by reflection once when the class loads. Every instance reads from one static event stored by
 * setMotionEvent, so that must be called before mGetX or mGetY.
 */
package com.veltebex.lingtumap.util;

import android.util.Log;
import android.view.MotionEvent;

import java.lang.reflect.Method;

public class ReflectForVersionUtil {
	public static MotionEvent mMotionEvent = null;

	public static Method mMotionEvent_getX;

	public static Method mMotionEvent_getY;
	
	public static final int ACTION_POINTER_DOWN = 0x0000005;

    public static final int ACTION_POINTER_UP = 0x0000006;

    public static final int ACTION_MASK = 0x000000ff;

	static {
		// If the lookup fails, both Method fields stay null and the getters log a warning and
		// return 0.0f.
		loadMethods();
	}

	private static Float invokeGetX(int i) throws Exception {
		return (Float) mMotionEvent_getX.invoke(mMotionEvent, i);
	}

	private static void loadMethods() {
		try {
			mMotionEvent_getX = MotionEvent.class.getMethod("getX", int.class);
			mMotionEvent_getY = MotionEvent.class.getMethod("getY", int.class);
		} catch (NoSuchMethodException nsme) {
			Log.w("Reflect", "YOUR SDK VERSION NO SUCH METHOD");
		}
	}

	private static Float invokeGetY(int i) throws Exception {
		return (Float) mMotionEvent_getY.invoke(mMotionEvent, i);
	}

	/**
	 * Returns 0.0f when the method is missing, when the call throws (for example with no event set
	 * or a bad pointer index), or when it yields null.
	 */
	public Float mGetX(int i) {
		if (mMotionEvent_getX != null) {
			try {
				if (invokeGetX(i) != null) {
					return invokeGetX(i);
				}
			} catch (Exception nsme) {
				Log.w("Reflect", "mGetX failed!");
			}
		} else {
			Log.w("Reflect", "YOUR SDK VERSION NO NOT SUPPORTED");
		}
		return 0.0f;
	}

	public Float mGetY(int i) {
		if (mMotionEvent_getY != null) {
			try {
				if (invokeGetY(i) != null) {
					return invokeGetY(i);
				}
			} catch (Exception nsme) {
				Log.w("Reflect", "mGetY failed!");
			}
		} else {
			Log.w("Reflect", "YOUR SDK VERSION NO NOT SUPPORTED");
		}
		return 0.0f;
	}

	public void setMotionEvent(MotionEvent motionEvent) {
		// The field is static, so this replaces the event for all instances.
		mMotionEvent = motionEvent;
	}
}
