/*
 * Hosts a WebView with JavaScript enabled and registers native objects under JavaScript names. It
 * also runs javascript: URLs that define the script wrappers Persion, contact, device, http, Audio
 * and Video on top of those objects. Building the inner MyLPWebView creates the helper objects
 * held in the outer fields, and the static getters hand them to the interface classes. Definitions
 * made through javascript: URLs belong to the current page, so several are run again when a page
 * finishes loading. mouldH loads the "url" property either from a local file or as a network
 * address.
 */
package com.zalnolia.tools.ui;

import android.app.Activity;
import android.content.Context;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalnolia.tools.datastorage.SqlDb;
import com.zalnolia.tools.ui.jsfunction.EmpAccelerometer;
import com.zalnolia.tools.ui.jsfunction.EmpAudio;
import com.zalnolia.tools.ui.jsfunction.EmpCamera;
import com.zalnolia.tools.ui.jsfunction.EmpContact;
import com.zalnolia.tools.ui.jsfunction.EmpFile;
import com.zalnolia.tools.ui.jsfunction.EmpGPS;
import com.zalnolia.tools.ui.jsfunction.EmpVideo;
import com.zalnolia.tools.utils.Utils;

import unnamed.JsGeolocationInterface;
import unnamed.JsContactInterface;
import unnamed.JsDialogChromeClient;
import unnamed.JsVideoInterface;
import unnamed.JsSystemInterface;
import unnamed.JsCameraInterface;
import unnamed.JsSmsInterface;
import unnamed.JsDatabaseInterface;
import unnamed.JsAudioInterface;
import unnamed.JsAccelerometerInterface;
import unnamed.JsHttpBackupInterface;
import unnamed.JsFileInterface;

public class LPWebView extends Component {
	private Activity activity;
	// 加速器接口
	private EmpAccelerometer accelerometer;
	// 音频接口
	private EmpAudio audio;
	// 摄像机接口
	private EmpCamera camera;
	// 联系人接口
	private EmpContact contact;
	// 文件接口
	private EmpFile file;
	// GPS接口
	private EmpGPS gps;
	// 视频接口
	private EmpVideo video;
	// 数据库接口
	private SqlDb sqlDb;

	
	@Override
	public void initRealView(Activity activity, String address) {
		// Stored before the interfaces are added, because addHttpInterface reads the connection
		// type through this activity.
		this.activity = activity;
		// Constructing the view also fills the accelerometer, audio, file, video, sqlDb, camera,
		// contact and gps fields.
		this.realView_ = new MyLPWebView(activity);
		MyLPWebView webView = (MyLPWebView)realView_;
		// 系统接口
		addSystemInterface(webView);
		// 摄像接口
		addCameraInterface(webView);
		// gps接口
		addGeolocationInterface(activity, webView);
		// 加速器接口
		addAccelerometerInterface(webView);
		// Sms接口
		addSmsInterface(webView);
		// 联系人接口
		addContactInterface(activity, webView);
		// 注入联系人接口
		injectContactScript(webView);
		// 设备信息
		injectDeviceInfo(webView);
		// HTTP接口
		addHttpInterface(webView);
		// 文件访问接口
		addFileInterface(webView);
		// 视频接口
		addVideoInterface(webView);
		// 音频接口
		addAudioInterface(webView);
		// 数据库接口
		addDatabaseInterface(webView);
		// JS弹出提示框
		webView.setWebChromeClient(new JsDialogChromeClient(this, activity));
		// 页面加载完成后重新注入脚本
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				MyLPWebView page = (MyLPWebView) view;
				injectContactScript(page);
				injectDeviceInfo(page);
				addHttpInterface(page);
				addVideoInterface(page);
				addAudioInterface(page);
			}
		});
	}

	private void addDatabaseInterface(MyLPWebView view) {
		view.addJavascriptInterface(new JsDatabaseInterface(this, view), "database");
	}

	/**
	 * Registers EMPAudio and defines an Audio constructor whose methods forward to it: new
	 * Audio(p, cb).play(2) calls EMPAudio.load(p, cb) and then EMPAudio.play(2).
	 */
	private void addAudioInterface(MyLPWebView view) {
		view.addJavascriptInterface(new JsAudioInterface(this, view), "EMPAudio");
		String js = "javascript:function Audio(path, callback) { EMPAudio.load(path, callback); };  Audio.prototype.play = function(count){ EMPAudio.play(count); }; Audio.prototype.stop = function(){ EMPAudio.stop(); }; Audio.prototype.pause = function(){ EMPAudio.pause(); }; Audio.prototype.resume = function(){ EMPAudio.resume(); }; Audio.prototype.dispose = function(){ EMPAudio.dispose(); }; Audio.prototype.getMaxVolume = function(maxvolcallback){ EMPAudio.getMaxVolume(maxvolcallback); }; Audio.prototype.getMinVolume = function(minvolcallback){ EMPAudio.getMinVolume(minvolcallback); }; Audio.prototype.getVolume = function(volumecallback){ EMPAudio.getVolume(volumecallback); }; Audio.prototype.setVolume = function(volume , volumecallback){ EMPAudio.setVolume(volume , volumecallback); }; ";
		view.loadUrl(js);
	}

	/**
	 * Video.play takes an object with x, y, width and height and passes EMPVideo.play a string
	 * built from them, such as "{x:10,y:20,width:100,height:50}" for those values.
	 */
	private void addVideoInterface(MyLPWebView view) {
		view.addJavascriptInterface(new JsVideoInterface(this), "EMPVideo");
		String js = "javascript:function Video(path, callback) { EMPVideo.load(path, callback); };  Video.prototype.play = function(count){var objson = count; var pos = '{x:' + objson.x + ',y:' + objson.y + ',width:' + objson.width + ',height:' + objson.height + '}' ;EMPVideo.play(pos); }; Video.prototype.stop = function(){ EMPVideo.stop(); }; Video.prototype.pause = function(){ EMPVideo.pause(); }; Video.prototype.resume = function(){ EMPVideo.resume(); }; Video.prototype.dispose = function(){ EMPVideo.dispose(); }; ";
		view.loadUrl(js);
	}

	private void addFileInterface(MyLPWebView view) {
		view.addJavascriptInterface(new JsFileInterface(this, view), "file");
	}
	
	/**
	 * Defines a global http object. Its connectType is read once at injection time and placed
	 * inside single quotes, and isReachable forwards to the httpbackup object registered first.
	 */
	private void addHttpInterface(MyLPWebView view) {
		addHttpBackupInterface(view);
		String js = "javascript: var http = new Object(); http.connectType = '".concat(Utils.connectType(activity))
				.concat("';  var callbackfun = ''; ")
				.concat(" http.isReachable = function(url,callback){ httpbackup.isReachable(url, callback); }");
        view.loadUrl(js);
	}
	
	private void addHttpBackupInterface(MyLPWebView view) {
		view.addJavascriptInterface(new JsHttpBackupInterface(this, view), "httpbackup");
	}

	/**
	 * Runs two javascript: URLs. The first defines a Persion constructor with six fields. The
	 * second defines contact, whose add and delete loop over an array making one contactTemp call
	 * per element, while open forwards the callback.
	 */
	private void injectContactScript(MyLPWebView view) {
		StringBuilder sb = new StringBuilder();
		sb.append("javascript:");
		sb.append("Persion = function(firstName, middleName, lastName, phoneNumber, email, address) {");
		sb.append("this.firstName = firstName; ");
		sb.append(" this.middleName = middleName;");
		sb.append("this.lastName = lastName; ");
		sb.append("this.phoneNumber = phoneNumber; ");
		sb.append("this.email = email; ");
		sb.append("this.address = address");
		sb.append("};");
		view.loadUrl(sb.toString());

		sb.setLength(0);
		sb.append("javascript:");
		sb.append("contact = function() {");
		sb.append(" }; ");
		sb.append("contact.add = function(array, callback) {");
		sb.append("for(i=0; i<array.length;i++){ contactTemp.add(array[i].firstName,array[i].middleName,array[i].lastName,array[i].phoneNumber,array[i].email,array[i].address,callback);}");
		sb.append("}; ");
		sb.append("contact.open = function(callback) {");
		sb.append("contactTemp.open(callback);");
		sb.append("}; ");

		sb.append("contact.delete = function(array, callback) {");
		sb.append("for(i=0; i<array.length;i++){ contactTemp.add(array[i].firstName,array[i].middleName,array[i].lastName,array[i].phoneNumber,array[i].email,array[i].address,callback);}");
		sb.append("};");
		view.loadUrl(sb.toString());
	}

	private void injectDeviceInfo(MyLPWebView view) {
		// The device values are read when the script is injected and placed inside single-quoted
		// JavaScript strings.
		String js = "javascript: var device = new Object(); device.name = '".concat(Utils.getDeviceName())
				.concat("'; device.platform = '").concat(Utils.getPlayform())
				.concat("'; device.version = '").concat(Utils.getVersion())
				.concat("'; device.uuid = '").concat(Utils.getUUID()).concat("'; ");
		view.loadUrl(js);
	}

	private void addSystemInterface(MyLPWebView view) {
		view.addJavascriptInterface(new JsSystemInterface(this), "System");
	}

	private void addCameraInterface(MyLPWebView view) {
		JsCameraInterface jsCamera = new JsCameraInterface(this, view);
		view.addJavascriptInterface(jsCamera, "camera");
	}

	private void addContactInterface(Activity activity, MyLPWebView view) {
		JsContactInterface jsContact = new JsContactInterface(this, view, activity);
		// The name "contactTemp" has to match the calls in the script built by
		// injectContactScript.
		view.addJavascriptInterface(jsContact, "contactTemp");
	}

	private void addAccelerometerInterface(MyLPWebView view) {
		JsAccelerometerInterface jsAccelerometer = new JsAccelerometerInterface(this, view);
		view.addJavascriptInterface(jsAccelerometer, "accelerometer");
	}

	private void addGeolocationInterface(Activity activity, MyLPWebView view) {
		JsGeolocationInterface jsGeolocation = new JsGeolocationInterface(this, view, activity);
		view.addJavascriptInterface(jsGeolocation, "geolocation");
	}
	private void addSmsInterface(MyLPWebView view) {
		JsSmsInterface jsSms = new JsSmsInterface(this, view);
		view.addJavascriptInterface(jsSms, "sms");
	}

	/**
	 * A "local:" prefix is cut off using its 6-character length, so "local:page/a.html" reads
	 * "page/a.html" and loads the content as HTML with no base URL. Any other value goes through
	 * loadUrl, which ignores addresses that are not network URLs.
	 */
	private void applyTextStyle(){
		// url(必填)
		String urlStr = getPropertyByName("url").trim();
		if (urlStr.startsWith("local:")){
			String localPathName = urlStr.substring(urlStr.indexOf("local:")+6);
			String content =Utils.readLocalFileForStr(localPathName);
			((MyLPWebView)realView_).loadDataWithBaseURL(null, content, "text/html", "utf-8", "");
		} else {
			loadUrl(urlStr);
		}
	}

	@Override
	public void mouldH() throws Exception {
		super.mouldH();
		applyTextStyle();
	}			

	public class MyLPWebView extends WebView implements
			Component.CompositedComponent{
		
		/**
		 * Each new view replaces the helper objects in the outer fields that the static getters
		 * return.
		 */
		public MyLPWebView(Context context) {
			super(context);
			getSettings().setJavaScriptEnabled(true);
			accelerometer=new EmpAccelerometer();
			audio=new EmpAudio();
			file = new EmpFile();
			video=new EmpVideo();
			// Opens the SqlDb helper named "database.sql" with version 1.
			sqlDb=new SqlDb(context, "database.sql", null, 1);
			camera = new EmpCamera();
			contact = new EmpContact();
			gps = new EmpGPS();
		}
		
		@Override
		public Component composited() {
			return LPWebView.this;
		}
	}
	
	// 供 unnamed 中的 JS 接口对象使用

	public static EmpAccelerometer getAccelerometer(LPWebView v) {
		// These getters return the fields filled when MyLPWebView is constructed; before
		// initRealView they are null.
		return v.accelerometer;
	}

	public static EmpAudio getAudio(LPWebView v) {
		return v.audio;
	}

	public static EmpCamera getCamera(LPWebView v) {
		return v.camera;
	}

	public static EmpContact getContact(LPWebView v) {
		return v.contact;
	}

	public static EmpFile getFile(LPWebView v) {
		return v.file;
	}

	public static EmpGPS getGps(LPWebView v) {
		return v.gps;
	}

	public static EmpVideo getVideo(LPWebView v) {
		return v.video;
	}

	public static SqlDb getSqlDb(LPWebView v) {
		return v.sqlDb;
	}

	/**
	 * Does nothing when there is no view yet or the string is not a network URL; after loading it
	 * calls invalidate to request a redraw.
	 */
	public void loadUrl(String str) {
		MyLPWebView webView = (MyLPWebView)realView_;
		if (webView!=null) {
			if (URLUtil.isNetworkUrl(str)) {
				webView.loadUrl(str);
				webView.invalidate();
			}
		}
	}
	
}
