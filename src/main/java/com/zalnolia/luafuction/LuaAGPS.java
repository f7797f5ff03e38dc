/*
 * Exposes Baidu network location to Lua. The constructor publishes this object as the Lua global
 * luaagps and defines an agps table whose methods forward to start, stop and the getters. start
 * creates the static LocationClient on first use, applies the options and starts it. The listener
 * then stores each fix in the static LATITUDE and LONGITUDE, puts a scaled Mercator copy in LPMid,
 * and hands a Location to CGBUtils. The getters only return the last stored values.
 */
package com.zalnolia.luafuction;

import android.location.Location;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.dalvanor.sme.CGBUtils;
import com.dalvanor.sme.ConfigManager;
import com.dalvanor.sme.LPMid;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

import org.keplerproject.luajava.LuaState;

public class LuaAGPS {
	public MyLocationListenner myListener = new MyLocationListenner();

	public static LocationClient locClient = null;

	public static boolean isStart;

	public static double LATITUDE, LONGITUDE;

	public LuaAGPS() {
		try {
			Component.LUASTATE.pushObjectValue(this);
			Component.LUASTATE.setGlobal("luaagps");
			String luahead = "agps = {};";
			String luafc1 = "function agps:start() luaagps:start() end;";
			String luafc2 = "function agps:stop() luaagps:stop() end;";
			String luafc3 = "function agps:getAGPSLocationLon() return luaagps:getLongitude() end;";
			String luafc4 = "function agps:getAGPSLocationLat() return luaagps:getLatitude() end;";
			String luafc5 = "function agps:getAGPSLocationLonInt() return luaagps:getLongitudeInt() end;";
			String luafc6 = "function agps:getAGPSLocationLatInt() return luaagps:getLatitudeInt() end;";
			
			// Runs a full Lua garbage collection before loading the chunk that defines agps.
			Component.LUASTATE.gc(LuaState.LUA_GCCOLLECT, 0);
			Component.LUASTATE.LdoString(luahead.concat(luafc1).concat(luafc2).concat(luafc3).concat(luafc4).concat(luafc5).concat(luafc6));
		} catch (Exception e) {
			Utils.printException(e);
		}
	}

	public void initAGPS() {
		isStart = false;
		locClient = new LocationClient(ConfigManager.currentView_);
		locClient.registerLocationListener(myListener);
	}

	public void start() {
		// The client is created lazily here. stop and startOfflineLoc use locClient without this
		// check, so they expect start to have run first.
		if (locClient == null)
			initAGPS();
		setLocationOption();
		locClient.start();
		isStart = true;
	}

	public void stop() {
		locClient.stop();
		isStart = false;
	}

	public double getLongitude() {
		return LONGITUDE;
	}
	public double getLatitude() {
		return LATITUDE;
	}
	public double getLongitudeInt() {
		return LPMid.CURRENT_LONGITUDE_Mercator;
	}
	public double getLatitudeInt() {
		return LPMid.CURRENT_LATITUDE_Mercator;
	}

	public void startOfflineLoc() {
		locClient.requestOfflineLocation();
	}

	private void setLocationOption() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(false);// 是否打开gps进行定位
		option.setCoorType("bd09ll"); // 设置百度经纬度坐标系格式
		option.setServiceName("com.baidu.location.service_v2.9");// 设置位置服务版本
		option.setPoiExtraInfo(false);// 是否获取poi周边信息
		// Sets 3000 ms between location requests and prefers network positioning, with GPS kept
		// off.
		option.setScanSpan(3000);
		option.setPriority(LocationClientOption.NetWorkFirst); // 网络定位优先
		option.setPoiNumber(10);
		option.disableCache(true);// 禁止存储缓存文件
		locClient.setLocOption(option);
	}

	/**
	 * 接收定位结果，换算成墨卡托坐标
	 * 
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				LATITUDE = location.getLatitude();
				LONGITUDE = location.getLongitude();
				// The factor maps 180 degrees of longitude to this many metres, so mx grows
				// linearly with longitude. my uses the Mercator log-tan formula and then the same
				// scaling.
				double originShift = 20037508.342789244;
				double mx = LONGITUDE * originShift / 180;
				double my = Math.log(Math.tan((90 + LATITUDE) * Math.PI / 360)) / (Math.PI / 180);
				my = my * originShift / 180;// 墨卡托坐标
				// Values are stored times ten and rounded. Longitude 90 gives mx 10018754.17,
				// stored as 100187542. Latitude 0 gives tan(45°)=1 and log 0, so 0 is stored.
				LPMid.CURRENT_LATITUDE_Mercator = (int) Math.round(my * 10);
		    	LPMid.CURRENT_LONGITUDE_Mercator = (int) Math.round(mx * 10);
				Location lc = new Location("");
				lc.setLatitude(location.getLatitude());
				lc.setLongitude(location.getLongitude());
				CGBUtils.setLonAndLat(lc);
			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
			// POI results update only the degree values, so the Mercator fields in LPMid keep the
			// last onReceiveLocation result.
			if (poiLocation != null) {
				LATITUDE = poiLocation.getLatitude();
				LONGITUDE = poiLocation.getLongitude();
			}
		}
	}
}
