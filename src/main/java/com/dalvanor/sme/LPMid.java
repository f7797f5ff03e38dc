/*
 * Holds app-wide client state: a static instance reference, current location values, helpers for
 * HTTP, storage and dialogs, and a back-navigation stack of screens. The constructor must run
 * first, because it sets the instance that getInstance returns and passes the app version to
 * ConfigManager.makeUserAgent. Then initLightPoleApp builds the helpers and reads server settings
 * from assets, and init loads the progress bitmap that createImgWaitLoad draws. Screens record
 * themselves with pushDisplayable and are restored through peekDisplayable and popDisplayable.
 * Alerts go through one lazily created LPAlert, and getFile downloads a URL to a temporary file
 * and opens it with an external viewer.
 */
package com.dalvanor.sme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;

import com.zalnolia.CGBMap.LPMapPoint;
import com.zalnolia.CGBMap.LPMapViewLT;
import com.zalnolia.tools.datastorage.PackageManagerAndroid;
import com.zalnolia.tools.httpconnect.HttpManager;
import com.zalnolia.tools.httpconnect.WaitDialog;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.CssStyle;
import com.zalnolia.tools.ui.ImageRepository;
import com.zalnolia.tools.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

public class LPMid {


	// 灯柱
	static final int				LAUNCHER_SCREEN			= 0;
	/**
	 * Screen codes stored, as decimal strings, in the first slot of each navigation stack entry.
	 */
	static final int				CHANNEL_LIST			= 1;
	static final int				POI_LIST				= 2;
	static final int				MAP_VIEW				= 3;
	static final int				SET_LOCATION			= 5;
	static final int				QUERY_VIEW				= 6;
	static final int				POI_DETAIL				= 7;
	static final int				OPTION_VIEW				= 9;
	static final int				LOGIN_VIEW				= 11;
	static final int				HELP_VIEW				= 12;
	static final int				SHOWLOG_VIEW			= 14;
	static final int				BOC_MAIN_VIEW			= 16;
	static final int				BOC_DETAIL_VIEW			= 17;
	static final int				CANVAS					= 100;								// 这个值设大点主流container管理

	// Find功能常量
	static final String				FIND_STR				= "Find";
	static final int				PIN_NUMBER_LENGTH		= 16;
	static final int				MIN_PIN_NUMBER_LENGTH	= 4;

	// 是否第一次进入获取本地信息
	public static double			CURRENT_LATITUDE_WGS84	= 0.0;
	public static double			CURRENT_LONGITUDE_WGS84	= 0.0;
	/**
	 * Projected counterparts of the WGS84 coordinates above; they stay 0 until something assigns
	 * them.
	 */
	public static int				CURRENT_LONGITUDE_Mercator;
	public static int				CURRENT_LATITUDE_Mercator;
	
	// 天气进度条
	public static Bitmap			progress_				= null;

	public LPMapPoint				someonePoint_;										// 地图中间的点
	public LPMapPoint				chPoint_;											// 频道列表的点
	public Vector<LPMapPoint>		bmPoint_;

	public String					tempGrid_				= "";

	public static boolean			useGPS_					= false; // 是否使用GPS数据标志
	public static String			locationError_;

	public LPMapViewLT				mapView_;

	public boolean isGotoNavigationMapView_ = false; // 是否手中所持的”跳转到地图“按钮

	public String navigationPoiStr_; // 跳转时Poi字符串

	public boolean toNavigationFail_ = false; // 因中间跨城市跳转出错

	String							currentFilePath_		= "";

	private final int				loginShowLogCmd_		= 0;
	private final int				updateAlertOk_			= 1;
	private final int				updateAlertCancel_		= 2;

	public Activity					activity_;

	public Dialog					dialog;
	protected HashMap<String, ArrayList<Component>>                cacheDivs;
	protected HashMap<String, CssStyle> cacheDivStyles_;

	private LPAlert lpAlert_;

	String phoneModel_;
	public String midletVersion_;
	/**
	 * Each entry is a String[3] of {screen code as text, id, title}, with the newest entry on top.
	 */
	Stack stackWindows_;
	boolean updateMode_;
	int foundUpdate_;

	boolean isFirstLogin_; // 指示软件首次运行
	boolean isInAccountList_; // 是否在查询账户列表界面
	boolean isInBranchCustom_; // 是否在支行业务列表界面
	public WaitDialog waitDialog_;
	WaitDialog dlg_;

	public AlertDialog pickerDialog;

	public HttpManager hm_; // 自定义http管理类
	public CGBUtils cgbUtils; // 存储卡相关
	public PackageManagerAndroid pm_;

	boolean isInterrupteLoad_;
	private static LPMid mid_;

	/**
	 * Records this object as the shared instance before anything else, so getInstance works even
	 * if reading the package info fails.
	 */
	public LPMid(EMPView activity) {
		mid_ = this;
		try {
			this.activity_ = activity;

			// 获取当前版本号信息
			PackageManager pManager = activity.getPackageManager();

			// If this lookup throws, the catch below only logs it, and stackWindows_, the flags
			// and lpAlert_ are left unset; the null checks in the stack and alert methods cover
			// that case.
			PackageInfo packinfo = pManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
			this.phoneModel_=ConfigManager.phoneModel_;
			this.midletVersion_=packinfo.versionName + "";
			
			stackWindows_ = new Stack();

			updateMode_ = true;
			foundUpdate_ = 0;
			isFirstLogin_ = false;

			// The user agent is built from the device model and the versionName read just above.
			ConfigManager.makeUserAgent(phoneModel_, midletVersion_);
			
			//初始化提示框
			if (lpAlert_ == null){
				lpAlert_ = new LPAlert();
			}
		} catch (PackageManager.NameNotFoundException e) {
			Utils.printException(e);
		}
	}

	public static LPMid getInstance() {
		return mid_;
	}
	/**
	 * Each helper is created only if absent, so repeat calls reuse them; the permission DB init,
	 * storage init and the three asset config reads run again on every call.
	 */
	public void initLightPoleApp(Activity lps) throws Exception {

		// 自定义http管理类
		if (hm_ == null) {
			hm_ = new HttpManager(lps);
		}

		// 存储卡相关
		if (pm_ == null) {
			pm_ = new PackageManagerAndroid(lps);
			
		}
		pm_.permDB_.init();
		// 存储卡相关2
		if (this.cgbUtils == null) {
			this.cgbUtils = new CGBUtils(lps);
			this.cgbUtils.calculateScreenSize();// 计算屏幕宽高
			this.cgbUtils.createFile();// 创建总行客户端文件夹
		}

		if (waitDialog_ == null) {
			waitDialog_ = new WaitDialog();
		}
		pm_.initStorage();
		// These server settings are empty until this runs, so downloadImage and other requests
		// need this method called first.
		ConfigManager.SERVER_URI = Utils.getConfigStringFormAsset(lps,"SERVER_URI");
		ConfigManager.SERVER_URI_NO_PORT = Utils.getConfigStringFormAsset(lps,"SERVER_URI_NO_PORT");
		ConfigManager.logcat = Utils.getConfigStringFormAsset(lps,"isprintMessage");
	}

	/**
	 * Remembers the last requested path. When the same path is requested again, it is fetched once
	 * on the calling thread and then again on a new background thread; a new path is fetched only
	 * in the background.
	 */
	private void getFile(final String string, final EMPView bv) {
		try {
			if (string.equals(currentFilePath_)) {
				getDataSource(string, bv);
			}
			currentFilePath_ = string;
			Runnable r = new Runnable() {

				public void run() {

					try {
						getDataSource(string, bv);
					} catch (Exception e) {
						Utils.LogD("LPC", "LPMid-getFile-e:" + e.toString());
					}

				}

			};

			new Thread(r).start();
		} catch (Exception e) {
			Utils.printException(e);
		}

	}

	/**
	 * Copies the URL's content into a new temporary file named update*.XX in 128-byte chunks until
	 * read returns no more bytes, then passes the file to openFile.
	 */
	private void getDataSource(String strPath, EMPView bv) throws IOException {

		URL urlTemp;
		URLConnection conn;

		urlTemp = new URL(strPath);
		conn = urlTemp.openConnection();
		conn.connect();

		// 获取文件
		InputStream is = conn.getInputStream();

		if (is == null) {
			throw new RuntimeException("stream is null");
		}

		// 创建临时文件用于保存下载内容
		File fileTemp = File.createTempFile("update", ".XX");

		fileTemp.getAbsolutePath();

		// 将文件写到指定路径
		FileOutputStream fos = new FileOutputStream(fileTemp);
		byte[] buf = new byte[128];
		int numread;

		while ((numread = is.read(buf)) > 0) {
			fos.write(buf, 0, numread); // write to file
		}
		openFile(fileTemp, bv);
		try {
			is.close();
		} catch (Exception e) {
			Utils.LogD("LPC", "LPMid-getDataSource-e:" + e.toString());
		}
	}

	/**
	 * Opens the file with whatever activity handles its MIME type. NEW_TASK lets it start even
	 * when bv is not the foreground context.
	 */
	private void openFile(File fileTemp, EMPView bv) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		String type = Utils.getMIMEType(fileTemp);
		intent.setDataAndType(Uri.fromFile(fileTemp), type);
		bv.startActivity(intent);
	}

	/**
	 * 弹出Alert框
	 * 
	 * @param str
	 *            要显示的文字
	 */
	public void alert(final Activity activity, String str, boolean isSendLog) {
		activity_ = activity;

		if (lpAlert_ == null){
			lpAlert_ = new LPAlert();
		}

		lpAlert_.infoAlert(activity_,this,str,isSendLog);
	}

	/**
	 * 弹出自定义AlertDialog里面的信息框
	 * 
	 * @param info
	 *            要显示的内容
	 */
	public void alertInfo(Activity activity, String info, String tell) {
		activity_ = activity;

		if (lpAlert_ == null){
			lpAlert_ = new LPAlert();
		}

		lpAlert_.getInfoDialog(info, tell);
	}

	public void alert(Activity activity, String info, int nextScreen,
			boolean isSendLog) {
		activity_ = activity;

		if (lpAlert_ == null){
			lpAlert_ = new LPAlert();
		}

		lpAlert_.infoAlert(activity, this, info, isSendLog);

	}

	/**
	 * 银行消息弹出框
	 * 
	 * @param activity
	 */
	public void alertNotice(Activity activity, HashMap<String, String> data) {
		activity_ = activity;

		if (lpAlert_ == null){
			lpAlert_ = new LPAlert();
		}

		lpAlert_.infoBankTip(activity, data);
	}

	/**
	 * Clears all navigation history, for example when jumping back to a root screen.
	 */
	void removeDisplayable() {
		if (stackWindows_ != null) {
			stackWindows_.removeAllElements();
		}
	}

	/**
	 * 该方法永只能在 displayable回跳时使用
	 */
	String[] popDisplayable() {

		// Returns null when the stack is missing or empty. Otherwise it logs every entry from
		// bottom (index 0) to top, then removes and returns the top entry.
		String[] view = null;
		if (stackWindows_ != null && !stackWindows_.empty()) {

			String[][] temp = new String[stackWindows_.size()][];
			stackWindows_.copyInto(temp);

			for (int i = 0; i < temp.length; i++) {
				Utils.printOutToConsole("############################### popDisplayable() see stack view  "
						+ i
						+ " = "
						+ temp[i][0]
						+ ", and id = "
						+ temp[i][1]
						+ ", title = " + temp[i][2]);
			}
			try {
				view = (String[]) stackWindows_.pop();

				Utils.printOutToConsole("############################### popDisplayable() out view  = "
						+ view[0]
						+ ", and id = "
						+ view[1]
						+ ", title = " + view[2]);
			} catch (Exception e) {
			}
		}
		return view;
	}

	/**
	 * Pushes unless the top entry already has the same screen code and the same id, where two null
	 * ids count as equal. Example: with top {"3","a",...}, push(3,"a") is skipped, while
	 * push(3,"b"), push(2,"a") and push(3,null) are each pushed.
	 */
	final void pushDisplayable(int view, String id, String title) {
		if (stackWindows_ != null) {
			String[] top = peekDisplayable();

			// Stays -1 when the stack is empty, so the first push always goes through the top ==
			// null branch.
			int topView = -1;
			try {
				if (top != null)
					topView = Integer.parseInt(top[0]);

				Utils.printOutToConsole("############################### pushDisplayable() current topView = "
						+ topView + ", id = " + top[1] + ", title = " + top[2]);

			} catch (Exception e) {
			}

			if (top != null) {

				if (topView != view) {

					stackWindows_.push(new String[] { view + "", id, title });

					Utils.printOutToConsole("############################### pushDisplayable() into view = "
							+ view + ", id = " + id + ", title = " + title);

				} else {

					if (id != null) {
						if (!id.equals(top[1])) {
							stackWindows_.push(new String[] { view + "", id,
									title });

							Utils.printOutToConsole("############################### pushDisplayable() into view = "
									+ view + ", id = " + id + ", title = "
									+ title);

						}
					} else {
						if (top[1] != null) {
							stackWindows_.push(new String[] { view + "", id,
									title });

							Utils.printOutToConsole("############################### pushDisplayable() into view = "
									+ view + ", id = " + id + ", title = "
									+ title);

						}
					}

				}
			} else {
				stackWindows_.push(new String[] { view + "", id, title });

				Utils.printOutToConsole("############################### pushDisplayable() into view = "
						+ view + ", id = " + id + ", title = " + title);
			}

		}
	}

	/**
	 * 该方法永只能在 displayable回跳时使用
	 */
	String[] peekDisplayable() {

		// Like popDisplayable, it logs the whole stack, but it leaves the top entry in place.
		String[] view = null;
		if (stackWindows_ != null && !stackWindows_.empty()) {

			String[][] temp = new String[stackWindows_.size()][];
			stackWindows_.copyInto(temp);

			for (int i = 0; i < temp.length; i++) {
				Utils.printOutToConsole("############################### peekDisplayable() see stack view  "
						+ i
						+ " = "
						+ temp[i][0]
						+ ", and id = "
						+ temp[i][1]
						+ ", title = " + temp[i][2]);
			}
			try {
				view = (String[]) stackWindows_.peek();

			} catch (Exception e) {
			}
		}
		return view;
	}

	/**
	 * 下载图片指定url图片总行的详情界面、推荐项、开户项
	 * 
	 * @param imgUrl
	 * @param width
	 * @param height
	 * @throws Exception
	 */
	public void downloadImage(String imgUrl, int index, int width, int height,
			ArrayList<Bitmap> images) throws Exception {
		byte[] imageBytes;
		// Builds SERVER_URI + GET_PIC_URI + "url=<escaped imgUrl>&w=<width>&h=<height>". With a
		// null imgUrl nothing is fetched and nothing is added to images.
		if (imgUrl != null) {
			StringBuffer url = new StringBuffer();
			url.append(ConfigManager.SERVER_URI);
			url.append(ConfigManager.GET_PIC_URI);
			url.append("url=");
			url.append(Utils.escapeURIComponent(imgUrl));
			url.append("&w=");
			url.append(width);
			url.append("&h=");
			url.append(height);
			String strUrl = url.toString();
			Utils.printOutToConsole("download image : url=" + url + " index="
					+ index);
			try {
				imageBytes = null;
				if (strUrl.startsWith("local")) {
					// 本地图片
					if (imageBytes == null) {
						ByteArrayOutputStream  imageBuffer = new ByteArrayOutputStream(1024);
						hm_.read(url.toString(), imageBuffer, null);
						imageBytes = imageBuffer.toByteArray();
						imageBuffer.close();
					}

				} else {
					// 默认图片
					ByteArrayOutputStream imageBuffer = new ByteArrayOutputStream(1024);
					hm_.read(url.toString(), imageBuffer, null);
					imageBytes = imageBuffer.toByteArray();
					imageBuffer.close();
				}
				Bitmap image;
				image = Utils.getBitmap(imageBytes);
				// ArrayList.add(index, ...) shifts later images right and throws
				// IndexOutOfBoundsException when index exceeds the current size, so callers fill
				// positions in order.
				images.add(index, image);
			} catch (Exception e) {
				Utils.printException(e);
				// Failures and out-of-memory errors are logged and then rethrown, so the caller
				// decides how to recover.
				throw e;
			} catch (OutOfMemoryError oe) {
				Utils.printOutToConsole(oe.toString());
				throw oe;
			}

		}
	}

	/**
	 * 该方法永只能在 displayable回跳时使用
	 */
	String[] peekDisplayable(int Depth) {

		// Depth counts down from the top: 0 is the top entry and 1 is the one beneath it. With 3
		// entries and Depth 1, elementAt(1) is returned; an out-of-range depth is caught and
		// yields null.
		String[] view = null;
		if (stackWindows_ != null && !stackWindows_.empty()) {

			try {
				view = (String[]) stackWindows_.elementAt(stackWindows_.size()
						- 1 - Depth);

			} catch (Exception e) {
			}
		}
		return view;
	}

	void dealWithLink(String link, EMPView bv) {
		try {
			dialWeb(link, bv);
		} catch (Exception e) {
		}
	}

	void dialWeb(String url, EMPView bv) throws Exception {
		bv.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Lazily creates one shared Timer, so every caller schedules on the same background thread.
	 */
	public Timer timer() {
		if (timer_ == null)
			timer_ = new Timer();

		return timer_;
	}

	private Timer timer_;

	/**
	 * Shows a cancelable confirmation dialog. Confirming dismisses any progress bar and finishes
	 * the activity, while cancelling just closes the dialog.
	 */
	static void exitSystem(EMPView activity) {
		Activity activityTemp = activity;
		new AlertDialog.Builder(activityTemp).setTitle("提示")
				.setMessage(R.string.exit_prompt).setCancelable(true)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						WaitDialog.cancelProgressBar(activity);
						activityTemp.finish();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
	}

	/**
	 * 创建一更新图片
	 * 
	 * @param mid
	 * @param alt
	 */
	static Bitmap createImgWaitLoad(LPMid mid, String alt) {

		Paint paint = new Paint();

		Bitmap imgWaitLoad;

		if (alt != null) {
			paint.setTypeface(Typeface.DEFAULT);
			paint.setTextSize(ConfigManager.SIZE_IMGWAITLOAD);

			// The width fits the alt text plus 2 pixels, and the height is fixed at 50 with the
			// text baseline at y = 25.
			int w = (int) paint.measureText(alt) + 2;
			int h = 50;
			Canvas g;
			imgWaitLoad = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			g = new Canvas(imgWaitLoad);

			paint.setColor(0x88888888);
			// 填充矩形
			g.drawRect(0, 0, w - 1, h - 1, paint);
			// 设置颜色
			paint.setColor(0xffffffff);
			// 绘制文字
			g.drawText(alt, 0, 25, paint);

			// The spinner is centred horizontally and drawn below the text at y =
			// (SIZE_IMGWAITLOAD + 50) / 2, for example at y = 35 when the size is 20.
			mid.waitDialog_.drawProcessing(g, w / 2 - progress_.getWidth() / 2,
					(ConfigManager.SIZE_IMGWAITLOAD + h) / 2);

		} else {
			// Without alt text, the bitmap is a square whose side is four times the Paint's
			// default text size, with the spinner at its centre.
			int wh = (int)(4 * paint.getTextSize());   // 边长
			Canvas g;
			imgWaitLoad = Bitmap.createBitmap(wh, wh, Bitmap.Config.RGB_565);
			g = new Canvas(imgWaitLoad);

			g.drawRect(0, 0, wh - 1, wh - 1, paint);
			mid.waitDialog_.drawProcessing(g, wh / 2 - progress_.getWidth() / 2, wh / 2);

		}
		return imgWaitLoad;
	}

	public static void init(Activity app) {

		try {
			progress_ = ImageRepository.decodeBitmap(app.getResources(), R.drawable.progindr);
		} catch (Exception ex) {
			Utils.printException(ex);
		}

	}

}
