/*
 * Reports device and app identity strings to Lua: the constructor binds this object to the global
 * luadevice and defines a device table with seven methods that forward to the getters. Brand,
 * model and system version have spaces replaced with '-' and become "" when the platform value is
 * null, the token is built from telephony and Wi-Fi identifiers, and the system name and
 * certificate version are fixed strings.
 */
package com.zalnolia.luafuction;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dalvanor.sme.ConfigManager;
import com.dalvanor.sme.EMPView;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

import org.keplerproject.luajava.LuaState;

public class LuaDeviceInfo {
	/**
	 * Lua chunk pieces joined in the constructor, one per getter.
	 */
	private String head = "device = {};";
	private String luafc1 = "function device:getDeviceToken() return luadevice:getDeviceToken() end;";
	private String luafc2 = "function device:getDeviceBrand() return luadevice:getDeviceBrand() end;";
	private String luafc3 = "function device:getDeviceModel() return luadevice:getDeviceModel() end;";
	private String luafc4 = "function device:getDeviceSystemName() return luadevice:getDeviceSystemName() end;";
	private String luafc5 = "function device:getDeviceSystemVersion() return luadevice:getDeviceSystemVersion() end;";
	private String luafc6 = "function device:getAppVersion() return luadevice:getAppVersion() end;";
	private String luafc7 = "function device:getCertVersion() return luadevice:getCertVersion() end;";

	public LuaDeviceInfo() {
		try {
			Component.LUASTATE.pushObjectValue(this);
			Component.LUASTATE.setGlobal("luadevice");
			Component.LUASTATE.gc(LuaState.LUA_GCCOLLECT, 0);
			Component.LUASTATE.LdoString(head.concat(luafc1).concat(luafc2)
					.concat(luafc3).concat(luafc4).concat(luafc5)
					.concat(luafc6).concat(luafc7));
		} catch (Exception ex) {
			// A failure logs only the exception message.
			Utils.printOutToConsole(ex.getMessage());
		}
	}

	public String getDeviceToken() {
		String deviceToken = "";
		TelephonyManager tm = (TelephonyManager) EMPView.mid_.activity_.getSystemService(Context.TELEPHONY_SERVICE);
		String IMEI = tm.getDeviceId();// 手机的IMEI串号
		String IMSI = tm.getSubscriberId();// SIM卡的IMSI串号
		String SN = tm.getSimSerialNumber();// SIM卡的SN串号
		WifiManager wifi = (WifiManager) EMPView.mid_.activity_.getBaseContext().getSystemService(
						Context.WIFI_SERVICE);

		WifiInfo info = wifi.getConnectionInfo();
		String macAddress = info.getMacAddress();

		// With IMEI "123" and IMSI "456" the token is "123#456"; with no IMSI and SN "789" it is
		// "123789"; with neither but MAC "aa:bb" it is "123aa-bb"; with only IMEI it stays "123".
		if (IMEI != null) {
			deviceToken = IMEI;
			if ((IMSI == null) || (IMSI.trim().equals(""))) {
				if (!TextUtils.isEmpty(SN)) {
					deviceToken = IMEI.concat(SN.trim());
				} else if (!TextUtils.isEmpty(macAddress)) {
					deviceToken = IMEI.concat(macAddress.trim());
				}
			} else {
				deviceToken = IMEI.concat("#").concat(IMSI.trim());
			}
			// Applied to the whole token, so spaces and colons from any of its parts become '-'.
			deviceToken = deviceToken.replace(' ', '-').replace(':', '-');
		} else {
			// A null IMEI gives an empty token, whatever the other identifiers are.
			deviceToken = "";
		}
		return deviceToken;
	}

	public String getDeviceBrand() {
		String deviceBrand = android.os.Build.BRAND;
		if (deviceBrand != null) {
			deviceBrand = deviceBrand.replace(' ', '-');
		} else {
			deviceBrand = "";
		}
		return deviceBrand;
	}

	public String getDeviceModel() {
		// 手机型号
		// 手机型号-->android.os.Build.MODEL,手机唯一识别号-->getDeviceId(),
		// 手机拨号鉴权串号-sim卡-->getSubscriberId(),版本-->android.os.Build.VERSION .RELEASE
		String deviceModel = android.os.Build.MODEL;
		if (deviceModel != null) {
			deviceModel = deviceModel.replace(' ', '-');
		} else {
			deviceModel = "";
		}
		return deviceModel;
	}

	public String getDeviceSystemName() {

		// 设备系统固定为android
		String deviceSystem = "android";
		return deviceSystem;
	}

	public String getDeviceSystemVersion() {
		String deviceSystemV = Build.VERSION.RELEASE;
		if (deviceSystemV != null) {
			deviceSystemV = deviceSystemV.replace(' ', '-');
		} else {
			deviceSystemV = "";
		}
		return deviceSystemV;
	}

	/**
	 * Reads versionName of the current view's own package; gives "" when there is no current view
	 * or the package lookup fails.
	 */
	public String getAppVersion() {
		String versionName = "";
		if (ConfigManager.currentView_ != null) {
			PackageManager pm = ConfigManager.currentView_.getPackageManager();
			PackageInfo pinfo = null;
			try {
				pinfo = pm.getPackageInfo(
						ConfigManager.currentView_.getPackageName(), 0);
			} catch (NameNotFoundException e) {
				Utils.printOutToConsole(e.getMessage());
			}
			if (pinfo != null) {
				versionName = pinfo.versionName;
			}
		}
		return versionName;
	}

	public String getCertVersion() {
		// 证书版本
		String cert_num;
		cert_num = "1";
		// Fixed value, not read from any certificate.
		return cert_num;
	}
}
