/*
 * Gives Lua scripts a "gps" object that streams location fixes to a script callback.
 * startUpdateLocation obtains a LocationManagerProxy for the current view, and the script passes
 * it back to stopUpdateLocation. setListener stores the Lua function that updateCallback invokes
 * with a latitude/longitude object. Listener registration is posted to the main thread, and each
 * new registration removes the previous one. The last fix, the listener and the callback are
 * static, so every instance shares them.
 */
package com.zalnolia.luafuction;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.mapapi.location.LocationManagerProxy;
import com.dalvanor.sme.ConfigManager;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaObject;

/**
 * gps class.
 */
public class LuaGPS {
	/**
	 * Last fix received, kept across calls so that accepting the dialog can report it at once; 0
	 * means no fix yet.
	 */
	public static double LATITUDE = 0, LONGITUDE = 0;
	/**
	 * Nothing in this class sets it to true, so startUpdateLocation shows the permission dialog
	 * before listening.
	 */
	private boolean isStartGps = false;

	static LuaObject callback;
	/**
	 * gps constructor.
	 */
	public LuaGPS() {
		try {
			Component.LUASTATE.pushObjectValue(this);
			Component.LUASTATE.setGlobal("luagps");
			String h = "gps = {}; ",

					fc1 = "function gps:startUpdateLocation() "
							+ "return luagps:startUpdateLocation(); end;",

					fc2 = "function gps:stopUpdateLocation(gpsa) "
							+ "luagps:stopUpdateLocation(gpsa); end;",

					fc3 = "function gps:dispose(handle) "
							+ "luagps:dispose(handle); "
							+ "end;",
					fc4 = "function gps:setListener(handle, listener) "
							+ "luagps:setListener(handle, listener); "
							+ "end;";
			Component.LUASTATE.LdoString(h.concat(fc1).concat(fc2).concat(fc3)
					.concat(fc4));
		} catch (LuaException e) {
			Utils.printException(e);
		}
	}

	/**
	 * gps:startUpdateLocation.
	 */
	public LocationManagerProxy startUpdateLocation() {

		LocationManagerProxy alm_ = LocationManagerProxy.getInstance(ConfigManager.currentView_);
		if (isStartGps) {
			startGpsListener(alm_);
		} else {
			showOpenGPS(alm_);
		}
		return alm_;
	}
	
	private void showOpenGPS(final LocationManagerProxy alm_){
		AlertDialog.Builder dialog = new AlertDialog.Builder(ConfigManager.currentView_).setTitle("提示")
				.setMessage("应用程序需要使用定位功能，是否允许。")
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Replays the stored fix only when both coordinates are non-zero, then
						// starts fresh updates; declining reports 0, 0 to the callback.
						if (LATITUDE != 0 && LONGITUDE != 0) updateCallback(LATITUDE, LONGITUDE);
						startGpsListener(alm_);
					}
				})
				.setNegativeButton("否", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						updateCallback(0, 0);
					}
				});
		dialog.show();
	}
	
	private void startGpsListener(final LocationManagerProxy alm_){
		// Listener registration runs on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable(){
			public void run(){
				listener(alm_);
			}
		});
	}
	
	static LocationListener locationListener_;
	public void listener(final LocationManagerProxy instance_){
		// Only one listener stays registered, since locationListener_ is static and is replaced on
		// each call.
		if (locationListener_ != null) instance_.removeUpdates(locationListener_);
		locationListener_ = new LocationListener() {
			 public void onLocationChanged(Location location) {
	             if (location != null) {
	            	 LATITUDE = location.getLatitude();
	            	 LONGITUDE = location.getLongitude();
	            	 updateCallback(LATITUDE, LONGITUDE);
	             }
			 }
             public void onProviderDisabled(String arg0) {}
             public void onProviderEnabled(String arg0) {}
             public void onStatusChanged(String arg0, int arg1, Bundle arg2) {}
		};
        try {
            Criteria cri = new Criteria();
            // 2 is Criteria.ACCURACY_COARSE; getBestProvider with true considers only enabled
            // providers.
            cri.setAccuracy(2); 
            cri.setAltitudeRequired(false); 
            cri.setBearingRequired(false); 
            cri.setCostAllowed(false); 
            String providerName = instance_.getBestProvider(cri, true);
            // Updates arrive at most every 2000 ms and only after moving 10 m. Any failure here is
            // logged and reported to the script as 0, 0.
            instance_.requestLocationUpdates(providerName, 2000, 10, locationListener_);
        } catch (Exception ex) {
            Utils.printException(ex);
            updateCallback(0, 0);
        }
	}
	
	/**
	 * gps:stopUpdateLocation.
	 */
	public final void stopUpdateLocation(LocationManagerProxy alm_) {
		// Clearing the callback first means later fixes no longer reach the script; dispose only
		// clears the callback and leaves updates running.
		callback = null;
		alm_.removeUpdates(locationListener_);
	}

	/**
	 * gps:dispose.
	 */
	public final void dispose(LocationManagerProxy handle) {
		callback = null;
	}

	/**
	 * gps:setListener.
	 */
	public final void setListener(LocationManagerProxy handle, LuaObject cb) {
		callback = cb;
	}

	final void updateCallback(double latitude, double longitude) {
		// Ignored until setListener stores a function. The script receives one object whose
		// latitude and longitude fields it reads, and no return values are expected.
		if (callback == null || !callback.isFunction())
			return;
		try {
			loca la = new loca();
			la.latitude = latitude;
			la.longitude = longitude;
			callback.call(new Object[] {la}, 0);
		} catch (LuaException e) {
			Utils.printException(e);
		}
	}
	
	class loca{
		public double latitude = 0.0d;
        public double longitude = 0.0d;
	}
}
