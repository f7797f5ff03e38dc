/*
 * Gets the device's coordinates by one of three routes, stores them in shared static fields, and
 * hands them to a page in a WebView. If GPS is enabled, it reads the last known fix from the best
 * enabled provider, falling back to the network provider. Otherwise it reads the current cell: a
 * CDMA cell gives the base station's coordinates directly, and a GSM cell is sent to Google's
 * location service over HTTP. Whatever values the static fields then hold are written into a
 * JavaScript Position constructor, and the page's callback is called with it.
 */
package com.zalnolia.tools.ui.jsfunction;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.zalnolia.tools.ui.LPWebView;
import com.zalnolia.tools.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.LocationListenerAdapter;

/**
 * 对GPS动作处理的JS上下文分析类
 * <p>
 * <ul>
 * <li>getCurrentLocation(function(Position))</li>
 * </ul>
 * </p>
 */

public class EmpGPS{
	final String codeOne = "1";
	final String codeTwo = "2";
	final String codeThree = "3";
	final String codeFour = "4";
	
	/**
	 * Static, so every instance and call shares these values. When a call finds no fix, it reports
	 * the coordinates left by an earlier call, or 0 if there has never been one.
	 */
	public static double LATITUDE = 0;// 纬度
	public static double LONGITUDE = 0;// 经度
	
	public void getCurrentLocation(LPWebView.MyLPWebView webview,Activity activity,String function,double radius){
		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider being enabled picks the provider route. When it is disabled, the
		// location manager is not consulted at all and only cell data is used.
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

			// 查找到服务信息  
			Criteria criteria = new Criteria();  
			criteria.setAccuracy(Criteria.ACCURACY_FINE); // 高精度  
			criteria.setAltitudeRequired(false);   
			criteria.setBearingRequired(false);  
			criteria.setCostAllowed(true);  
			criteria.setPowerRequirement(Criteria.POWER_LOW); // 低功耗  
			// Passing true limits the choice to enabled providers that best match the criteria.
			// The fix read next is only a cached last-known location, so it may be null.
			String provider = locationManager.getBestProvider(criteria, true);
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				LATITUDE = location.getLatitude(); // 纬度  
				LONGITUDE = location.getLongitude(); // 经度  
			} else{
				// When the chosen provider has no cached fix, the network provider's cached fix is
				// tried. If both are null, the coordinates stay unchanged.
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if(location != null){
					LATITUDE = location.getLatitude(); // 纬度  
					LONGITUDE = location.getLongitude(); // 经度  
				}
			}
		} else {
			//获得基站信息列表   
			TelephonyManager iPhoneManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			String opeatorString = iPhoneManager.getNetworkOperator();
			CellLocation clc=iPhoneManager.getCellLocation(); // 获得基站信息  
			if(clc instanceof CdmaCellLocation){
				CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) clc;
				// The raw base station values are divided by 14400.0. For example, a raw latitude
				// of 1440000 becomes 100.0.
				LATITUDE = cdmaCellLocation.getBaseStationLatitude()/14400.0;//纬度  
				LONGITUDE = cdmaCellLocation.getBaseStationLongitude()/14400.0;//经度  
			}else if(opeatorString != null && !opeatorString.equals("")){
				// This assumes the operator string has at least three characters. For example,
				// "46000" splits into mcc "460" and mnc "00".
				String mcc = opeatorString.substring(0, 3);//国家码
				String mnc = opeatorString.substring(3);//运营商

				if(clc != null && clc instanceof GsmCellLocation){
					GsmCellLocation gsmCellLocation = (GsmCellLocation) clc;
					if(gsmCellLocation != null){
						int cellId = gsmCellLocation.getCid();
						int locationAreaCode = gsmCellLocation.getLac();
						//向 Google 位置服务发送基站信息请求  
						BasicHttpParams params = new BasicHttpParams();  
						// 设置连接超时和 Socket 超时  
						HttpConnectionParams.setConnectionTimeout(params, 3 * 1000);  
						// The connection may take up to 3 seconds and each socket read up to 5
						// seconds, which bounds how long the lookup can block this call.
						HttpConnectionParams.setSoTimeout(params, 5 * 1000);
						HttpClient client = new DefaultHttpClient(params);  
						HttpPost post = new HttpPost("http://www.google.com/loc/json");  
						JSONObject holder = new JSONObject();  
						try{ 
							// The request is one JSON object with protocol fields and a
							// cell_towers array holding this single cell's country code, network
							// code, cell id and area code.
							holder.put("version", "1.1.0");  
							holder.put("host", "maps.google.com");     
							holder.put("address_language", "zh_CN");  
							holder.put("request_address", true);  
							JSONObject data;  
							data = new JSONObject();  
							data.put("mobile_country_code", mcc);  
							data.put("mobile_network_code", mnc);  
							data.put("cell_id", cellId);  
							data.put("location_area_code", locationAreaCode); 
							JSONArray array = new JSONArray();     
							array.put(data);  
							holder.put("cell_towers", array);  
							StringEntity se = new StringEntity(holder.toString());  
							post.setEntity(se);  
							HttpResponse resp = client.execute(post);  
							HttpEntity entity = resp.getEntity();  
							BufferedReader buffReader = new BufferedReader(new InputStreamReader(entity.getContent()));  
							StringBuffer sb = new StringBuffer();  
							// The response is read line by line and joined without separators into
							// one string, so it can be parsed as a single JSON object.
							String result = buffReader.readLine();  
							while (result != null) {  
								sb.append(result);  
								result = buffReader.readLine();  
							}
							JSONObject jsonObject = new JSONObject(sb.toString());  
							// The reply's "location" object supplies latitude and longitude as
							// strings, which are parsed to doubles. A missing key throws and lands
							// in the catch below.
							JSONObject subObject = new JSONObject(jsonObject.getString("location"));  
							LATITUDE = Double.parseDouble(subObject.getString("latitude"));
							LONGITUDE = Double.parseDouble(subObject.getString("longitude"));
						} catch (Exception e) {  
							// Any failure in building, sending or parsing is logged, and the URL
							// "" is loaded. The coordinates keep whatever values were set before
							// the failure.
							Utils.printException(e);
							webview.loadUrl("");
						}
					}
				}
			}
		}
		
		new LocationListenerAdapter(this, locationManager);  
		// Defines a global Position constructor whose latitude and longitude getters return the
		// numbers baked in at this call, for example "this._latitude =31.2;". Its constructor
		// arguments are not used, and assigning either property throws.
		String js = "javascript:" +
				"var Position = function(latitude, longitude) {" +
				"this._latitude ="+String.valueOf(LATITUDE)+";" +
				" this.__defineGetter__(\"latitude\", function(){return this._latitude;}); " +
				"this.__defineSetter__(\"latitude\", function(cn){throw {message: \"Cannot modify the const attribute\"};});  " +
				"this._longitude ="+String.valueOf(LONGITUDE)+";" +
				" this.__defineGetter__(\"longitude\", function(){return this._longitude;}); " +
				"this.__defineSetter__(\"longitude\", function(cn){throw {message: \"Cannot modify the const attribute\"};});" +
				" };";
		webview.loadUrl(js);
		Utils.printOutToConsole(js);
		// This runs after Position has been defined by the previous load. The page callback
		// receives 0 and the constructor itself, not an instance.
		js = "javascript:".concat(function).concat("(0, Position)");
		webview.loadUrl(js);
		Utils.printOutToConsole(js);
	}
}
