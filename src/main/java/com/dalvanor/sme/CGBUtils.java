/*
 * Provides shared helpers for an Android client: screen scaling factors, bitmap loading and
 * resizing, an on-device image cache, encrypted page and image requests, GPS location tracking,
 * and navigation through page history. calculateScreenSize fills the static scale fields, and the
 * scaled bitmap and size helpers read them afterwards. Page requests run as WaitDialog background
 * tasks. Each reply is pushed onto the Component.ACTIONV history, parsed into a component tree,
 * and shown on the UI thread; backToSpecifiedPage later pops that history to show an earlier page
 * again. The constructor needs an activity that is an EMPView, and it sets the static filePath
 * that the cache methods use.
 */
package com.dalvanor.sme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.veltebex.mapapi.GeoPoint;
import com.zalnolia.luafuction.LuaHTTP;
import com.zalnolia.luafuction.LuaWindow;
import com.zalnolia.specialwidget.Img;
import com.zalnolia.tools.crypto.AESCipher;
import com.zalnolia.tools.crypto.Base64;
import com.zalnolia.tools.httpconnect.HttpManager;
import com.zalnolia.tools.httpconnect.WaitDialog;
import com.zalnolia.tools.ui.AtomParser;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.ComponentCopy;
import com.zalnolia.tools.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import org.apache.http.util.ByteArrayBuffer;
import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaObject;
import org.xml.sax.SAXException;

public class CGBUtils {

	/**
	 * Holds the result of each download made by downloadImg, keyed by url + hashCode; it is null
	 * until the background task stores the bitmap.
	 */
	public Map<String, Bitmap> m = new HashMap<String, Bitmap>();
	/**
	 * Holds a done flag per downloadImg key. The waiting caller polls this map, and the background
	 * task sets the flag to true after success or failure.
	 */
	public Map<String, Boolean> h = new HashMap<String, Boolean>();

	/**
	 * Names the external-storage directory where saveBitmap writes PNG files.
	 */
	public static String imgPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "eBank/shotImgs/";
	/**
	 * Set on every constructor call to the files directory plus "/images". Cache names are
	 * appended with no separator, so cache files sit directly in the files directory with names
	 * starting "images".
	 */
	static String filePath;
	/**
	 * getImage swaps this host and port in for the URL's own host when HttpManager.CONNECTYPE is
	 * 1.
	 */
	public static String wapHost = "http://10.0.0.172:80";
	static
	{
		// Runs once when the class is initialised, before any member is used. A missing library
		// throws UnsatisfiedLinkError at that point.
		System.loadLibrary("gpsencryption");
	}

    /**
     * Maps a download batch key to the next URL index to fetch, stored as a decimal string.
     * downloadImageFromRemote keeps only the key of the latest batch.
     */
    private HashMap<String, String> remoteImageMap_ = new HashMap<String, String>();
	/**
	 * Screen size in pixels. It stays 0 until calculateScreenSize runs.
	 */
	public static int screenWidth_ = 0;
	public static int screenHeight_ = 0;
	/**
	 * Scale factors from setScaledParams. They are 0 until calculateScreenSize runs, and 1 on
	 * screens 320 px wide or narrower.
	 */
	public static float SCALEDATE_W = 0;
	public static float SCALEDATE_H = 0;
	public static float DM_DENSITY = 0;
	/**
	 * The cast fails with ClassCastException unless the activity is an EMPView.
	 */
	public CGBUtils(Activity activity) {
		empView=(EMPView)activity;
		filePath = activity.getFilesDir().getPath() + "/images";
	}
	public EMPView empView;

	/**
	 * Replaces five entities in a fixed order, and resource must not be null. Because &amp; is
	 * decoded after &lt; and &gt;, "&amp;lt;" becomes "&lt;" rather than "<". Because &nbsp; is
	 * decoded last, "&amp;nbsp;" ends up as a space.
	 */
	public static String decodeHtml(String resource){
		String result=resource;
		result=result.replaceAll("&lt;", "<").
				replaceAll("&gt;",">").
				replaceAll("&amp;","&").
				replaceAll("&quot;","\"").
				replaceAll("&nbsp;"," ");
		return result;
	}
	/**
	 * Returns true when the package manager reports the package. A lookup failure is caught and
	 * falls through to false.
	 */
	public boolean isInstallWx(String packageName){
		boolean flag=true;
		try {
			PackageInfo xx =empView.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			if (xx != null)
				return flag;
		} catch (Exception e) {
			e.printStackTrace();
		}
		flag=false;
		return flag;
	}

	/**
	 * imgPath names the same location as mediaFile. After mkdirs, createNewFile finds an existing
	 * entry and creates nothing, so the lasting effect is that the shotImgs directory exists.
	 */
	public void createFile() {
		File mediaFile;
		try {
			mediaFile = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "eBank/shotImgs");
			if (mediaFile.exists()) {
				mediaFile.delete();
			}
			//获取所存储的照片路径
			if (!new File(imgPath).exists()) {
				new File(imgPath).mkdirs();
			}
			mediaFile.createNewFile();
		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the bitmap as a lossless PNG named name + ".png" under imgPath, replacing any older
	 * file. A null bitmap only shows a toast, and I/O errors are printed.
	 */
	public void saveBitmap(Bitmap wxBitmap, String name)
	{
		File mediaFile;
		FileOutputStream out;
		if (wxBitmap == null) {
			Toast.makeText(empView, "没有图片", Toast.LENGTH_SHORT).show();
			return;
		}

		try {
			mediaFile = new File(imgPath + File.separator + name + ".png");
			if (mediaFile.exists()) {
				mediaFile.delete();
			}

			//获取所存储的照片路径
			if (!new File(imgPath).exists()) {
				new File(imgPath).mkdirs();
			}

			mediaFile.createNewFile();
			out = new FileOutputStream(mediaFile);
			wxBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();

		} catch(FileNotFoundException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must run before any scaled getter. scaledDensity also includes the user's font scale, which
	 * is why the comment ties it to font size.
	 */
	public void calculateScreenSize() {
		DisplayMetrics dm = new DisplayMetrics();
		this.empView.getWindowManager().getDefaultDisplay().getMetrics(dm);

		screenWidth_ = dm.widthPixels;
		screenHeight_ = dm.heightPixels;
		// for font size
		setScaledParams(screenWidth_,  screenHeight_, dm.scaledDensity);
	}

	/**
	 * Example: width 720 and density 2 give 720 / (320 × 2) = 1.125 for both axes, with DM_DENSITY
	 * 2. A width of 320 or less sets all three values to 1.
	 */
	private void setScaledParams(float screenWidth, float screenHeight, float density) {
		if (screenWidth > 320) {
			SCALEDATE_W = screenWidth / (320.0f * density);
			SCALEDATE_H = SCALEDATE_W;

			DM_DENSITY = density;
		}
		else {
			SCALEDATE_W = 1;
			SCALEDATE_H = 1;

			DM_DENSITY = 1;
		}
	}

	/**
	 * A resId of 99 yields null without decoding.
	 */
	public static Bitmap getBitmap(Resources rs, final int resId) {
		Bitmap bitmap = null;
		if (resId != 99) {
			bitmap = BitmapFactory.decodeResource(rs, resId);
		}
		return bitmap;
	}


	public static final Bitmap getBitmap(Activity activity, int resId) {
		final Bitmap img = BitmapFactory.decodeResource(activity.getResources(), resId);
		return img;
	}

	public static Bitmap getBitmap(Resources rs, final int resId, final BitmapFactory.Options opts) {
		final Bitmap bitmap = BitmapFactory.decodeResource(rs, resId, opts);
		return bitmap;
	}

	/**
	 * Decodes the resource and resizes it by the scale factors; the bitmap is returned as decoded
	 * when both factors are 1. Example: 100×40 at 1.125 becomes 112×45. Call calculateScreenSize
	 * first, because factors of 0 give a target size of 0, which createScaledBitmap rejects.
	 */
	public static Bitmap getScaledBitmap(Resources rs, final int resId) {
		Bitmap bitmap = null;
		if (resId != 99)
		{
			bitmap = BitmapFactory.decodeResource(rs, resId);
		}


		if (bitmap != null && (SCALEDATE_W != 1 || SCALEDATE_H != 1)) {
			bitmap = Bitmap.createScaledBitmap(bitmap,
					(int)(bitmap.getWidth() * SCALEDATE_W), (int)(bitmap.getHeight() * SCALEDATE_H), true);
		}

		return bitmap;
	}
	/**
	 * Decodes in two passes. The first reads only the bounds; the second decodes with a sample
	 * size of outHeight / H, truncated and raised to at least 1.
	 */
	public static Bitmap getScaledBitmaps(Activity activity, int resId,float W,float H){
		//方式2 按比例压缩
		BitmapFactory.Options opt = new BitmapFactory.Options();
		//只去读取宽和高
		opt.inJustDecodeBounds = true;
		activity.getResources().openRawResource(resId);
		InputStream is = null;
		is = activity.getResources().openRawResource(resId);
		BitmapFactory.decodeStream(is, null, opt);
		//计算合适的比例值
		opt.inJustDecodeBounds = false;
		// Example: outHeight 800 and H 300 give 2, so the image decodes at half width and half
		// height; outHeight 200 gives 0, which becomes 1.
		int heightRatio = (int)(opt.outHeight / H);
		if (heightRatio <= 0)
			heightRatio = 1;
		opt.inSampleSize = heightRatio ;
		// 4.4及以上版本重新打开输入流
		try {
			// The first stream has already been read by the bounds pass; on 4.4 and later it is
			// reopened, judged by the SDK level of the device.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
				is = activity.getResources().openRawResource(resId);
			}
		} catch (Exception e) {
		}
		// On versions before 4.4, this decode reads the same stream that the bounds pass already
		// used.
		Bitmap bt = BitmapFactory.decodeStream(is, null, opt);
		try {
			is.close();
		} catch (IOException e) {
			Utils.printException(e);
		}

		return  bt;

	}

	/**
	 * When both factors are 1, this returns the same object it was given rather than a copy.
	 */
	public static Bitmap getScaledBitmap(final Bitmap rawImg) {
		Bitmap bitmap = null;

		if (rawImg != null) {
			if (SCALEDATE_W == 1 && SCALEDATE_H == 1) {
				bitmap = rawImg;
			}
			else {
				bitmap = Bitmap.createScaledBitmap(rawImg,
						(int)(rawImg.getWidth() * SCALEDATE_W), (int)(rawImg.getHeight() * SCALEDATE_H), true);
			}
		}

		return bitmap;
	}
	/**
	 *
	 * @param urlPath
	 *            图片全路径
	 * @return 返回图片的Bitmap，找不到时返回null
	 * @throws Exception
	 */
	public Bitmap getImage(String urlPath) throws Exception {
		String host = null;
		if (HttpManager.CONNECTYPE == 1) {// wap
			host = urlPath;
			int startIndex = host.indexOf("//") + 2;
			int endIndex = host.indexOf('/', startIndex);
			if (endIndex > 0) {
				host = host.substring(startIndex, endIndex);
			}
			int index = urlPath.indexOf('/', startIndex);
			urlPath = urlPath.substring(index);
			// 将wap的地址转换成APN类型对应的ip,端口
			urlPath = CGBUtils.wapHost.concat(urlPath);
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(urlPath).openConnection();
		conn.setRequestMethod("GET");
		if (HttpManager.CONNECTYPE == 1) {// wap
			conn.setRequestProperty("X-Online-Host", host);
		}
		conn.setConnectTimeout(20000);
		Bitmap image;
		// A non-200 status returns null. Bytes that do not decode also give null from
		// decodeByteArray.
		if (conn.getResponseCode() == 200) {
			InputStream in = conn.getInputStream();
			byte[] data = readStream(in);
			image = BitmapFactory.decodeByteArray(data, 0, data.length);
			Utils.printOutToConsole("下载完成。。。");
			return image;
		} else {
			// 找不到图片
			return null;
		}
	}

	/**
	 * 将输入流转换成byte[]
	 * @return 图片的byte[]
	 */
	public byte[] readStream(InputStream inStream) throws Exception {
		// Reads 1 KB chunks until read returns -1, then closes the input stream, so the caller
		// must not read it again.
		ByteArrayOutputStream outstream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inStream.read(buffer)) != -1) {
			outstream.write(buffer, 0, len);
		}
		inStream.close();
		byte[] data = outstream.toByteArray();
		outstream.close();

		return data;
	}

	/**
	 * 实现能够取消一个URl请求
	 */
	public void cancelRequest() {
		// Removes every pending entry in EMPView.requestArr_, starting from the end so that no
		// element has to shift.
		for (int i = EMPView.requestArr_.size() - 1; i >= 0; i --) {
			EMPView.requestArr_.remove(i);
		}
	}

	/**
	 * 实现能够取消一个URl请求
	 */
	public void cancelRequestMap() {
		// Removes from the wait dialog, by the name recorded for it, each task that is not yet
		// stopped. It then empties both the task list and the name map.
		if(EMPView.taskList!=null&&EMPView.taskList.size()>0){

			for(WaitDialog.Task task:EMPView.taskList){
				String taskName=EMPView.taskNameList.get(task);
				if(!task.isStop()){
					EMPView.mid_.waitDialog_.removeTask(taskName);
				}
			}
		}
		if(EMPView.taskList!=null&&EMPView.taskList.size()>0){
			EMPView.taskList.clear();
		}
		if(EMPView.taskNameList.size()>0){
			EMPView.taskNameList.clear();
		}

	}

	/**
	 * Example: link " page.do?id=1 " gives url SERVER_URI + "page.do?start=<lon>,<lat>", using the
	 * Mercator coordinates, and body "id=1". A link without "?" is sent with a null body and no
	 * start parameter. An empty link instead calls the Lua "backspace" handler with no arguments.
	 */
	public void dealWithLink(String link, final EMPView empView) {
		if(!TextUtils.isEmpty(link)){
			EMPView.mid_.cgbUtils.cancelRequest();

			final String s = link.trim();

			String url = ConfigManager.SERVER_URI + s;

			//check if contains body
			String body = null;
			int index = url.indexOf("?");
			final String bodys;
			if(index != -1) {//exist body
				bodys = body = url.substring(index + 1);
				url = url.substring(0, index);
				url = url.concat("?start=" + LPMid.CURRENT_LONGITUDE_Mercator + ","
						+ LPMid.CURRENT_LATITUDE_Mercator);
			}else{
				bodys=null;
			}
			Utils.printOutToConsole("||url====" + url + "||body==" + body);
			loadLinkContent(url,bodys,empView);
		}else{
			Object[] args = null;
			if ( null != LuaWindow.keyHash_) {
				try {
					LuaObject copy = LuaWindow.keyHash_.get("backspace");
					copy.call(args, 0);
				} catch (LuaException e) {
					e.printStackTrace();
				}

			}

		}
	}

	/**
	 * Shows the Lua loading window 9999 and then queues a background task. run posts the encrypted
	 * body, and onSuccess parses the decrypted reply and swaps the content view on the UI thread.
	 * Whenever waitDialog_.getDisplayTaskStatus() is true at one of its checks, the flow stops
	 * there.
	 */
	void loadLinkContent(final String url, final String body, final EMPView empView){
		Component.LUASTATE.LdoString("window:hide(9999);");
		Component.LUASTATE.LdoString("window:show('local:FullSLoading1.xml',9999,true);");
		LPMid.getInstance().waitDialog_.addBgTask(new WaitDialog.Task(0) {
			// Carries the reply from run, on the background side, to onSuccess.
			String reply = "";

			public void run(WaitDialog baseDlg) throws Exception {
				LuaHTTP.isTaskRunning_ = true;
				if (EMPView.mid_.waitDialog_.getDisplayTaskStatus()) {
					LuaHTTP.isTaskRunning_ = false;
					return;
				}
				try{
					// The body is encrypted with the client key and IV, and the reply is decrypted
					// with the server key and IV. A reply containing "timeout" is left as it is.
					String bodytemp = AESCipher.encrypt(body, AESCipher.clientKey_, AESCipher.clientIv_);
					reply = (String) LPMid.getInstance().hm_.sendPostRequest(url, bodytemp, this, null, null);
					if(reply != null && !reply.contains("timeout")){
						reply = AESCipher.decrypt(reply, AESCipher.serverKey_, AESCipher.serverIv_);
					}
				}catch(Exception e){
					// Hides window 9999 and rethrows, so the task fails rather than succeeding
					// with an empty reply.
					Component.LUASTATE.LdoString("ryt:hide(9999);");
					e.printStackTrace();
					throw e;
				}
			}

			public void onSuccess(WaitDialog baseDlg) {
				if (EMPView.mid_.waitDialog_.getDisplayTaskStatus()) {
					LuaHTTP.isTaskRunning_ = false;
					return;
				}
				LuaHTTP.isTaskRunning_ = false;
				if (reply == null) {
					return;
				}
				reply = Utils.unescapeHTML(reply);
				reply = Utils.insteadOfSpecillCharacter(reply, true);

				AtomParser apc = new AtomParser(ConfigManager.currentView_, 0); // parser对象

				Utils.printOutToConsole("reply>>>"+reply);
				if(Component.ACTIONV==null){
					Component.ACTIONV = new Stack<String>();
				}
				if (reply != null) {
					int  index = reply.indexOf("<body>");
					int last = reply.lastIndexOf("</body>");
					// Example: "<body></body>" has index 0 and last 6, and 0 + 6 == 6. Such an
					// empty page is neither pushed onto the history nor shown.
					if( (index != -1 && last != -1) && ("<body>".length()+index == last)){
						return;
					}
					Component.ACTIONV.add(reply);
				}

				try {
					// Parsing builds the component tree that ComponentCopy.COMPONENT.getLPView()
					// returns on the UI thread.
					Xml.parse(reply.trim(),apc);

					if(!EMPView.mid_.waitDialog_.getDisplayTaskStatus()) {
						ConfigManager.currentView_.runOnUiThread(new Runnable() {

							public void run() {
								WaitDialog.cancelProgressBar(empView);
								// Checked again on the UI thread, because the status can change
								// between posting and running.
								if(!EMPView.mid_.waitDialog_.getDisplayTaskStatus()) {

									ConfigManager.currentView_.setContentView(ComponentCopy.COMPONENT.getLPView());
								}
							}
						});
					}
				} catch (SAXException e) {
					Utils.printException(e);
				}
			}

			public void onFailure(WaitDialog baseDlg) {
				LuaHTTP.isTaskRunning_ = false;
				// Shows the task's error message centred, then lets the base class finish the
				// failure handling.
				EMPView.mid_.alert(empView, getErrMsg(), Gravity.CENTER, true);
				super.onFailure(baseDlg);
			}
		});
	}

	/**
	 * 创建"正在加载"的图片
	 *
	 * */
	public static Bitmap createImgWaitLoad(LPMid mid, String alt, final int color, final int w, final int h) {
		Bitmap imgWaitLoad =null;
		Canvas canvas;
		Paint paint = new Paint();
		// With alt text, draws black text on a white w×h bitmap. The size starts at scaled 18 and
		// drops by one step, down to 1, while the text plus 2 px overflows w. The text is centred
		// horizontally, with the x position clamped to 0, and its baseline is at h / 2.
		if (alt != null) {
			paint.setTypeface(Typeface.DEFAULT);
			paint.setAntiAlias(true);
			paint.setTextSize(getSystemScaledValue(18));
			imgWaitLoad = Bitmap.createBitmap(w,h, Bitmap.Config.RGB_565);
			canvas = new Canvas(imgWaitLoad);
			//设置背景填充色
			paint.setColor(Color.WHITE);
			canvas.drawRect(0, 0, w, h, paint);
			paint.setColor(Color.BLACK);
			int startSize=18;
			// Integer division makes an overflow of 1 px count as fitting. Example: w 100 and text
			// 99 px wide give (100 − 101) / 2 = 0, so the loop stops.
			while( ((w - ((int)paint.measureText(alt) + 2)) / 2 <0 ) && startSize>1){
				--startSize;
				paint.setTextSize(getSystemScaledValue(startSize));
			}
			canvas.drawText(alt, ((w - ((int)paint.measureText(alt) + 2)) / 2 > 0)?(w - ((int)paint.measureText(alt) + 2)) / 2:0, h / 2, paint);
		}
		else {
			// Without alt text, w and h are ignored. The bitmap is a square whose side is 4 × the
			// default text size, filled with the default paint colour, and the wait dialog's
			// indicator is drawn 25 px left of the centre.
			int wh = (int)(paint.getTextSize() * 4);
			imgWaitLoad = Bitmap.createBitmap(wh, wh, Bitmap.Config.RGB_565);
			canvas = new Canvas(imgWaitLoad);

			// 设置背景填充色
			canvas.drawRect(0, 0, wh - 1, wh - 1, paint);
			mid.waitDialog_.drawProcessing(canvas, (wh / 2) - 25, wh / 2);
		}
		return imgWaitLoad;
	}
	/**
	 * Example: with a density of 2, 18 becomes 36. With a density of 1, the number is returned
	 * unchanged.
	 */
	public static int getSystemScaledValue(int num) {
		if (DM_DENSITY != 1) {
			return (int)(DM_DENSITY * num);
		}

		return num;
	}

	/**
	 * 返回的地图分辨率
	 */
	public static double getZoomUnits(int zoom) {
		double blocksize = 20037508.3427892;
		double zoomUnit = blocksize / (Math.pow(2, (17 - zoom)));
		return zoomUnit;
	}

	/**
	 * Kept static so that the next getCurrentLocation call can unregister the previous listener
	 * before adding a new one.
	 */
	private static LocationListener locationListener;

	/**
	 * 描述:获取当前位置的经纬度
	 */
	public static void getCurrentLocation() {
		//1.获取位置管理服务
		LocationManager locationManager;
		String serviceName = Context.LOCATION_SERVICE;
		locationManager = (LocationManager) ConfigManager.currentView_.getSystemService(serviceName);



		//2.查找到服务信息
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			LPMid.CURRENT_LATITUDE_WGS84 = 0;
			LPMid.CURRENT_LONGITUDE_WGS84 = 0;
			LPMid.locationError_ = "很抱歉，您的手机不支持GPS定位功能！";
			Utils.printOutToConsole(LPMid.locationError_);
		} else {
			// The last GPS fix can be null; setLonAndLat then zeroes the coordinates and stores an
			// error message.
			Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER); //GPS定位
			//3.获取上次的位置，一般第一次运行，此值为null
			setLonAndLat(location);
			//每隔600米  或者5分钟 更新一次
			if (locationListener != null) locationManager.removeUpdates(locationListener);
			locationListener = new LocationListener() {

				// 位置发生改变后调用
				public void onLocationChanged(Location location) {
					setLonAndLat(location);
				}

				// provider 被用户关闭后调用
				public void onProviderDisabled(String provider) {
				}

				//provider 被用户开启后调用
				public void onProviderEnabled(String provider) {

				}

				// provider 状态变化时调用
				public void onStatusChanged(String provider, int status,
											Bundle extras) {

				}
			};
			// Updates are requested from GPS only, at most every 5 minutes or after 600 m of
			// movement; each call replaces the listener of the previous one.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5 * 60 * 1000, 600, locationListener);
		}
	}

	/**
	 * Function:   获取经纬度
	 * */
	public static void setLonAndLat(Location loc) {
		if(loc != null) {
			double latitude = (double) (loc.getLatitude() * 100000);
			double longitude = (double) (loc.getLongitude() * 100000);
			GeoPoint geoPoint = new GeoPoint((int) latitude, (int) longitude);
			geoPoint = geoPoint.getRawGeoPoint(geoPoint);
			LPMid.CURRENT_LATITUDE_WGS84 = geoPoint.getLatitudeE5() / (double)100000;
			LPMid.CURRENT_LONGITUDE_WGS84 = geoPoint.getLongitudeE5() / (double)100000;
			Utils.printOutToConsole("lat = " + LPMid.CURRENT_LATITUDE_WGS84 + "; lon = " + LPMid.CURRENT_LONGITUDE_WGS84);

			WGS84ToMercator(LPMid.CURRENT_LONGITUDE_WGS84, LPMid.CURRENT_LATITUDE_WGS84);
		} else {
			LPMid.CURRENT_LATITUDE_WGS84 = 0;
			LPMid.CURRENT_LONGITUDE_WGS84 = 0;
			LPMid.locationError_ = "很抱歉，未能获取到您所在的位置！";
			Utils.printOutToConsole(LPMid.locationError_);
		}
	}

	/**
	 * WGS84 to Mercator
	 */
	private static void WGS84ToMercator(double dlon, double dlat) {
		double originShift = 2 * Math.PI * 6378137 / 2.0;
		double dy = dlon * originShift / 180.0;
		double dx = (Math.log(Math.tan((90 + dlat) * Math.PI / 360.0)) / (Math.PI / 180.0));
		dx = dx * originShift / 180.0;
		LPMid.CURRENT_LATITUDE_Mercator = (int) Math.round(dx * 10);
		LPMid.CURRENT_LONGITUDE_Mercator = (int) Math.round(dy * 10);
	}
	/**
	 * Scales by SCALEDATE_W × DM_DENSITY, truncates, and adds 1. Example: 1.125, 2 and 10 give
	 * 22.5, which truncates to 22 and returns 23; with no scaling, 10 gives 11. Before
	 * calculateScreenSize runs, both fields are 0, so every input returns 1.
	 */
	public static int getScaledValue(float num) {
		int number;

		if (SCALEDATE_W == 1 && DM_DENSITY == 1) {
			return (int)(num + 1);
		}
		else {
			number = (int)(num * SCALEDATE_W * DM_DENSITY);
		}

		return number + 1;
	}

	public static int getFontHeight(float fontSize)
	{
		Paint paint = new Paint();
		paint.setTextSize(fontSize);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// ascent is negative, so descent − ascent is the full line height, rounded up.
		return (int) Math.ceil(fm.descent - fm.ascent);
	}


	/**
	 * 下载远程的图片
	 *
	 *
	 * */
	public void downloadImageFromRemote( final Vector<String> imageUrlRemote_,
										 final  Vector<ImageView> itemRemote_,
										 final Vector<Bitmap> imageRemote_,
										 final String key,final int wid,final int height) {
		// Does nothing when the URL list is null. It drops every other batch key and resets the
		// counter, then queues one task per URL. Each task claims the current counter value as its
		// index and increments it, so URLs are taken in the order the tasks run. Tasks from an
		// older batch find their key gone and do nothing.
		if(imageUrlRemote_ != null){

			Iterator<String> iterator=remoteImageMap_.keySet().iterator();
			while(iterator.hasNext()){
				String k=iterator.next();
				if(!k.equals(key))
					remoteImageMap_.remove(k);
			}
			remoteImageMap_.put(key, "0");
			for(int i = 0; i < imageUrlRemote_.size(); i ++) {
				// 添加在后台下载图片
				EMPView.mid_.waitDialog_.addBgTask(new WaitDialog.Task(2) {

					public void run(WaitDialog baseDlg) {

						if(remoteImageMap_.containsKey(key)){
							final int index =Integer.parseInt(remoteImageMap_.get(key));
							remoteImageMap_.put(key,String.valueOf(index+1));
							try {
								// 从服务器下载图片(根据公共方法，根据路径来下载图片)
								String url=imageUrlRemote_.elementAt(index);
								// A cached file named by the URL hash is decoded directly.
								// Otherwise the image is downloaded at size 0×0 and afterwards
								// saved to the cache as a PNG.
								boolean isExists = compare(url);
								Bitmap image;
								if(isExists==false)
									image = downloadImage(url,this,0,0);
								else{
									byte[] data=readImage(url);
									image =BitmapFactory.decodeByteArray(data, 0, data.length);
								}

								if (image != null) {
									if(isExists==false)
										saveImage(url,Bitmap2Bytes(image));
									// Removing and then inserting at the same index replaces the
									// slot while keeping the vector's size.
									imageRemote_.remove(index);
									imageRemote_.insertElementAt(image, index);
									if(image!=null){
										// Only images wider than wid are resized, to exactly wid ×
										// height; the aspect ratio is not kept. The stored slot
										// keeps the unresized bitmap.
										if(image.getWidth()>wid){
											float heightScale = (float)wid/image.getWidth();
											float widthScale = (float) height/image.getHeight();
											Matrix matrix= new Matrix();
											matrix.postScale(heightScale, widthScale);
											image= Bitmap.createBitmap(image, 0, 0, image.getWidth(),image.getHeight(), matrix, true);
										}
										final Bitmap shown = image;
										if (itemRemote_.elementAt(index) instanceof Img.MyImg){
											final Img.MyImg item = (Img.MyImg)itemRemote_.elementAt(index);
											empView.runOnUiThread(new Runnable() {
												public void run() {
													item.setImage(shown);
												}
											});
										}else if((itemRemote_.elementAt(index) instanceof ImageView)&& (((ImageView)itemRemote_.elementAt(index)).getId()/10==123)){
											final ImageView item = (ImageView)itemRemote_.elementAt(index);
											empView.runOnUiThread(new Runnable() {
												public void run() {
													item.setImageBitmap(shown);
												}
											});
										}
									}
								} else {//异常以后显示缺省值
									// load the origial Bitmap
									Bitmap img_resource = BitmapFactory.decodeResource(empView.getResources(), R.drawable.adv_read_no_picture);
									int resource_width = img_resource.getWidth();
									int resource_height = img_resource.getHeight();
									float heightScale = (float)wid/resource_width;
									float widthScale = (float) height/resource_height;
									Matrix matrix= new Matrix();
									matrix.postScale(heightScale, widthScale);
									final Bitmap noResultBitmap_ = Bitmap.createBitmap(img_resource, 0, 0, resource_width, resource_height, matrix, true);
									img_resource.recycle();
									final ImageView item = (ImageView)itemRemote_.elementAt(index);
									empView.runOnUiThread(new Runnable() {
										public void run() {
											item.setImageBitmap(noResultBitmap_);
										}
									});
									imageRemote_.remove(index);
									imageRemote_.insertElementAt(noResultBitmap_, index);
								}
							} catch(Exception ex) {
								ex.printStackTrace();
							}
						}
					}

					public void onSuccess(WaitDialog baseDlg) {
					}
				});
			}

		}
	}



	/**
	 * Reads the cache file named by the URL's hash, or returns null when no such file exists.
	 */
	public  byte[] readImage(String filename) throws IOException {
		String name= mixHashStr(filename);
		return readData(filePath,name);
	}


	public byte[] readData(String path,String name) throws IOException{
		// path and name are concatenated with no separator, which matches how saveData builds the
		// name.
		String paths=path+name;
		File file=new File(paths);
			if(file.exists()){
				InputStream inputstream = new FileInputStream(file);
				ByteArrayBuffer buffer=new ByteArrayBuffer(1024);
				byte[] tmp = new byte[1024];
				int len = 0;
				while((len = inputstream.read(tmp)) != -1)
					buffer.append(tmp, 0, len);
				inputstream.close();
				return buffer.toByteArray();
			}else{
				return null;
			}

	}
	/**
	 * Example: imgUrl "a.png" with width and height 0 gives the body "url=a.png&w=0&h=0". It is
	 * posted encrypted with the client key; the reply is Base64-decoded, decrypted with the server
	 * key, and decoded as RGB_565. Any exception returns null, as does a null URL.
	 */
	public Bitmap downloadImage(String imgUrl,WaitDialog.Task task,int width,int height){
		if(imgUrl != null) {
			StringBuffer url = new StringBuffer();
			StringBuffer body = new StringBuffer();
			byte[] imageBytes = null;
			url.append(ConfigManager.SERVER_URI);
			url.append(Utils.getConfigStringFormAsset(empView, "GET_PIC_URI"));
			body.append("url=");
			body.append(Utils.escapeHTML(imgUrl));

			if(body.toString().endsWith("&")) {
				body.append("w=");
			} else {
				body.append("&w=");
			}
			body.append(width);
			body.append("&h=");
			body.append(height);
			Bitmap bt = null;


			try {
				String imageBody = AESCipher.encrypt(body.toString(), AESCipher.clientKey_, AESCipher.clientIv_);
				HttpManager hm =new HttpManager(empView);
				Object image=hm.sendPostRequest(url.toString(), imageBody,task, null, null);
				if(image != null) {
					imageBytes = AESCipher.decrypt(Base64.decodeToBytes(image.toString()), AESCipher.serverKey_, AESCipher.serverIv_);
				}
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inPreferredConfig = Bitmap.Config.RGB_565;
				opt.inPurgeable = true;
				opt.inInputShareable = true;
				// The result is kept per call, so a failed decode returns null.
				bt = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, opt);
			} catch(Exception e) {
				Utils.printException(e);
			}
			return bt;
		}
		return null;
	}

	/**
	 * Makes a background download look synchronous. It registers the key url + hashCode in m and
	 * h, queues the task, polls h every 100 ms, then takes the result and removes both entries.
	 * The calling thread is blocked until the task sets the flag. The hashCode keeps requests for
	 * the same URL from different callers apart, so "a.png" with 12 uses the key "a.png12".
	 */
	public Bitmap downloadImg(final String imgUrl,int width,int height, final int hashCode) {
		Bitmap bt = null;
		if(imgUrl != null) {

			m.put(imgUrl + hashCode, null);
			h.put(imgUrl + hashCode, false);

			LPMid.getInstance().waitDialog_.addBgTask(new WaitDialog.Task(0) {
				@Override
				public void run(WaitDialog baseDlg) throws Exception {

					StringBuffer url = new StringBuffer();
					StringBuffer body = new StringBuffer();
					byte[] imageBytes = null;
					url.append(ConfigManager.SERVER_URI);
					url.append(Utils.getConfigStringFormAsset(empView, "GET_PIC_URI"));
					// Unlike downloadImage, the body carries only the URL, with no w or h
					// parameters.
					body.append("url=");

					body.append(Utils.escapeHTML(imgUrl));
					try {
						String imageBody = AESCipher.encrypt(body.toString(), AESCipher.clientKey_, AESCipher.clientIv_);
						HttpManager hm =new HttpManager(empView);
						Object image=hm.sendPostRequest(url.toString(), imageBody,this, null, null);
						if(image != null) {
							imageBytes = AESCipher.decrypt(Base64.decodeToBytes(image.toString()), AESCipher.serverKey_, AESCipher.serverIv_);
						}
						BitmapFactory.Options opt = new BitmapFactory.Options();
						opt.inPreferredConfig = Bitmap.Config.RGB_565;
						opt.inPurgeable = true;
						opt.inInputShareable = true;
						CGBUtils.this.m.put(imgUrl + hashCode, BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, opt));
						CGBUtils.this.h.put(imgUrl + hashCode, true);
					} catch(Exception e) {
						Utils.printException(e);
						// 下载失败时也结束等待，结果为null
						CGBUtils.this.h.put(imgUrl + hashCode, true);
					}

				}
			});

			// 等待后台下载完成
			while (!h.get(imgUrl + hashCode)) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			bt =m.get(imgUrl + hashCode);
			m.remove(imgUrl+hashCode);
			h.remove(imgUrl + hashCode);
			return bt;
		}
		return bt;
	}
	/**
	 * Returns true when the cache file for this URL's hash exists.
	 */
	public boolean  compare(String url){
		String name=mixHashStr(url);
		String paths=filePath+name;
		File file=new File(paths);
		return file.exists();
	}
	public String mixHashStr(String value) {
		// Gives hexadecimal without leading zeros, at most 16 characters.
		return Long.toHexString(mixHash(value));
	}
	public long mixHash(String value){
		// String.hashCode fills the upper 32 bits, and FNVHash1 is ORed into the result.
		long hash=(long)value.hashCode() << 32;
		return hash  | FNVHash1(value);
	}
	public int FNVHash1(String data)
	{
		final int p = 16777619;
		int hash = (int)2166136261L;
		// Each character is XORed into the hash, which is then multiplied by p, with int overflow
		// wrapping. An empty string skips the loop and only the final mixing is applied.
		for (int i = 0; i < data.length(); i++)
			hash = (hash ^ data.charAt(i)) * p;

		// Five shift-add and shift-XOR steps spread the bits; >> is an arithmetic shift, so it
		// keeps the sign.
		hash += hash << 13;
		hash ^= hash >> 7;
		hash += hash << 3;
		hash ^= hash >> 17;
		hash += hash << 5;

		return hash;
	}
	public byte[] Bitmap2Bytes(Bitmap bitmap) {
		// Encodes the bitmap to PNG bytes in memory, which saveImage then writes to the cache.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] result = baos.toByteArray();
		try {
			baos.close();
		} catch (IOException e) {
		}
		return result;
	}


	public void  saveImage(String url,byte []data) throws IOException {
		// After the write, if the files directory holds more than 100 entries, those from position
		// 50 onward in listFiles order whose names start with "images" are deleted. That order is
		// not guaranteed, so which entries go is not fixed.
		String name=mixHashStr(url);
		saveData(filePath,name,data);
		File file=empView.getFilesDir();
		File[] files=file.listFiles();
		if(files.length>100){
			for(int i=50;i<files.length;i++){
				if(files[i].getName().startsWith("images"))
					files[i].delete();
			}

		}
	}
	/**
	 *
	 * @param path
	 *            图片存储的路径
	 * @param fileName
	 *            图片名称
	 * @param data 图片的byte[]
	 * @throws IOException
	 */
	public void saveData(String path, String fileName, byte[] data)
			throws IOException {


		// Creates the file when it is absent, and otherwise overwrites its contents.
		File file = new File(path+fileName);

			if (file.exists() == false) {
				file.createNewFile();
			}

			FileOutputStream outStream = new FileOutputStream(file);

			outStream.write(data);
			outStream.close();

	}

	/**
	 * Sets inPurgeable by reflection. If the field is missing, the error is printed and decoding
	 * goes ahead without that option. Any decoding exception is printed and null is returned.
	 */
	public static Bitmap decodeBitmap(Resources rs, final int resId) {
		Bitmap bitmap = null;

		final BitmapFactory.Options opts = new BitmapFactory.Options();

		try {
			BitmapFactory.Options.class.getField("inPurgeable").set(opts, true);
		} catch (final Exception e) {
			e.printStackTrace();
		}

		try {
			bitmap = getBitmap(rs, resId, opts);
		} catch (final Exception e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * @param packageName
	 * @return intent
	 */
	public static Intent getIntent(final String packageName) {
		final Uri uri = Uri.parse("market://details?id=" + packageName);
		final Intent it = new Intent(Intent.ACTION_VIEW, uri);
		return it;
	}

	/**
	 * @param context
	 * @param intent
	 * @return boolean
	 */
	public static boolean judgeIntent(final Context context, final Intent intent) {
		// Returns true only when at least one activity resolves the intent.
		final List<ResolveInfo> list = context.getPackageManager()
				.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
		if (list != null && list.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Scales to exactly SCREENWIDTH × imgHeight_, so 200×100 to 400×100 scales x by 2 and y by 1.
	 * The input is recycled, so callers must not use it afterwards.
	 */
	public Bitmap changeSizeByMatrix(final Bitmap img_resource,final int SCREENWIDTH,int imgHeight_){
		final int resource_width = img_resource.getWidth();
		final int resource_height = img_resource.getHeight();
		final float heightScale = (float)SCREENWIDTH/resource_width;
		final float widthScale = (float) imgHeight_/resource_height;
		final Matrix matrix= new Matrix();
		matrix.postScale(heightScale, widthScale);
		final Bitmap _image = Bitmap.createBitmap(img_resource, 0, 0, resource_width, resource_height, matrix, true);
		img_resource.recycle();
		return _image;
	}
	/**
	 * 无效时返回值为false，有效时，返回值为true
	 */
	public static final boolean validateString(final Object str) {
		// Example: null, "  " and " null " all give false, while "0" gives true.
		if(str != null && !str.toString().trim().equals("") &&!str.toString().trim().equals("null")){
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 *<金额转换方法>
	 */
	public static String parseMoney(String qcMoney){
		String result = "";
		DecimalFormat format=new DecimalFormat("0.00");
		double money = Double.parseDouble(qcMoney);
		result = format.format(money);
		return result;
	}

	/**
	 * 描述：获取Android版本号
	 */
	public final static String getVersion()
	{
		// Returns the user-visible Android release string rather than the API level.
		return Build.VERSION.RELEASE;
	}
	/**
	 * 返回特定的历史页面
	 *@param index 返回的页面索引
	 *@param channelId渠道ID
	 *@param view 客户端
	 */
	public static void backToSpecifiedPage(int index ,int channelId, EMPView view) {
		// Channel 2 turns off full-screen and no-limits layout before the page is shown again.
		if( channelId == 2 && view!=null){
			WindowManager.LayoutParams params = view.getWindow().getAttributes(); 
			params .flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN; 				
			view.getWindow().setAttributes(params); 
			view.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
		String content ="";
		if(Component.ACTIONV != null && !Component.ACTIONV.isEmpty()){
			int size = Component.ACTIONV.size();
			if(index < 0) { // 按指定的索引大小，向历史中回退
				// A negative index counts back from the top. Example: size 5 and index −2 give 2,
				// so pages 0 and 1 stay and page 2 becomes the top. A result of 0 or less keeps
				// only the first page.
				int indexTemp = size - 1 +index ;
				if(indexTemp <= 0) {
					content = Component.ACTIONV.get(0);
					Component.ACTIONV.clear();
					Component.ACTIONV.add(content);
				} else if(indexTemp > 0) {
					content = Component.ACTIONV.get(indexTemp);
					while(Component.ACTIONV.size() > indexTemp) {
						Component.ACTIONV.pop();
					}
					Component.ACTIONV.add(content);
				}
			} else if(index > 0) { // 返回绝对路径
				// A positive index is 1-based. Example: index 2 of 5 keeps page 0 and pushes page
				// 1 back on as the top. An index past the end keeps only the current top page.
				if(index <= size) {
					content = Component.ACTIONV.get(index-1);
					while(Component.ACTIONV.size() > index-1) {
						Component.ACTIONV.pop();
					}
					Component.ACTIONV.add(content);
				} else {
					content = Component.ACTIONV.get(size-1);
					Component.ACTIONV.clear();
					Component.ACTIONV.add(content);
				}
			}

		}
		// When the history is empty or the index is 0, content stays empty and is still passed to
		// the parser. Any SAXException is only printed.
		content = Utils.unescapeHTML(content);
		content = Utils.insteadOfSpecillCharacter(content, true);
		AtomParser apc = new AtomParser(ConfigManager.currentView_, 0); // parser对象
		try {
			Xml.parse(content.trim(), apc);
			ConfigManager.currentView_.runOnUiThread(new Runnable() {
				public void run() {
					ConfigManager.currentView_.setContentView(ComponentCopy.COMPONENT.getLPView());
				}
			});
		} catch (SAXException e) {
			Utils.printException(e);
		}
	}

}
