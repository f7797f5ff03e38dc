/*
 * Base activity for map pages. onCreate sets pan-style soft input, measures the screen height,
 * loads the customer key, and installs the shared location manager and listener in LPAmap.
 * onResume and onPause start and stop location updates through enableMyLocation and
 * disableMyLocation, and onDestroy releases and clears the manager. State lives in statics of
 * Component (screen size, action stack, dialog table), LPAmap and HttpManager, so every subclass
 * instance reads and writes the same values. Subclasses call initObject and initOffline
 * themselves, and initObject requests a window feature, so it must run before content is set.
 */
package com.zalnolia.tools.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.location.Criteria;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.Window;
import android.view.WindowManager;

import com.amap.mapapi.location.LocationManagerProxy;
import com.amap.mapapi.map.MapActivity;
import com.zalnolia.tools.datastorage.PackageManagerAndroid;
import com.zalnolia.tools.httpconnect.HttpManager;
import com.zalnolia.tools.offstore.OffStoreDownload;
import com.zalnolia.tools.parserwidgets.ParseWidgets;
import com.zalnolia.tools.utils.Utils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Stack;

import org.xml.sax.SAXException;

import unnamed.AmapLocationListener;

/**
 * 页面Activity的基类，用于转换横竖屏，软键盘方面的处理
 * 
 */
public abstract class BaseView extends MapActivity {

    public static final String CERTIFICATE = "xx_ca_test.png";
    public static OffStoreDownload OFFSTORED;
    public static boolean UNITTESTFLAG;
    public static HashMap keyHash_;
    /**
     * Receives what 1 when request 1001 returns RESULT_OK and what 2 for any other result code;
     * while this is null those results are dropped.
     */
    public Handler cameraHandler_;

    /** 初始化屏幕高度（屏幕高度减去状态栏高度） */
    private void initScreenHeight() {
        // Reads a class name and a field name from asset config, creates that class, and reads the
        // field as an int resource id whose pixel size is taken from the display height, e.g. 800
        // - 38 = 762. Any failure is logged and leaves SCREENHEIGHT as it was;
        // onWindowFocusChanged overwrites it later anyway.
        try {
            /** 获取类名 */
            String classPathString = Utils.getConfigStringFormAsset(this , "cominternal");
            Class clazz = Class.forName(classPathString);
            Object object = clazz.newInstance();
            /** 获取statusbarheight属性标识的值 */
            String nameString = Utils.getConfigStringFormAsset(this , "statusbarheight");
            Field field = clazz.getField(nameString);
            int heightNo = Integer.parseInt(field.get(object).toString());
            int height = getResources().getDimensionPixelSize(heightNo);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            Component.SCREENHEIGHT = metrics.heightPixels - height; // 获取高度
        } catch (Exception ex) {
            Utils.printException(ex);
        }
    }

    /** 加载组件对应的类 */
    private void loadWidgetConfig() {
        // Only SAXException is caught here; anything else thrown while reading the asset reaches
        // initObject.
        try {
            Xml.parse(Utils.getFromAssetForString(this , "widget.xml") , new ParseWidgets());
        } catch (SAXException ex) {
            Utils.printException(ex);
        }
    }

    /**
     * 设置横竖屏时候屏幕的宽高
     * 
     * @param ori
     */
    public void changeScreenWidthHeight(int ori) {
        // Both values are read into locals first so the swap below uses the originals;
        // orientations other than landscape or portrait leave the size unchanged.
        int width = Component.SCREENWIDTH;
        int height = Component.SCREENHEIGHT;
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            if (height > width) {
                // In landscape and portrait alike the shared width and height are swapped when
                // they do not match the orientation, e.g. width 480, height 800 becomes 800 x 480.
                Component.SCREENWIDTH = height;
                Component.SCREENHEIGHT = width;
            }
        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
            if (height < width) {
                Component.SCREENWIDTH = height;
                Component.SCREENHEIGHT = width;
            }
        }
    }

    /** 每个业务需要重载此方法 */
    public void dealWithLink(String path , BaseView bv) {
    }

    /** 地图取消我的位置 */
    public void disableMyLocation() {
        // The null check covers calls after onDestroy has cleared the shared manager.
        if (LPAmap.locationManager_ != null) {
            LPAmap.locationManager_.removeUpdates(LPAmap.locationListener_);
        }
    }

    /** 设置我的位置图层 定位 */
    public boolean enableMyLocation() {
        Criteria cri = new Criteria();
        cri.setAccuracy(Criteria.ACCURACY_COARSE);
        cri.setAltitudeRequired(false);
        cri.setBearingRequired(false);
        cri.setCostAllowed(false);
        // getBestProvider considers only enabled providers, and updates then come at most every
        // 2000 ms or 10 m to the shared listener. Any exception, including from a manager cleared
        // by onDestroy, is dropped, and the method returns true in every case.
        try {
            String provider = LPAmap.locationManager_.getBestProvider(cri , true);
            LPAmap.locationManager_.requestLocationUpdates(provider, 2000 , 10 , LPAmap.locationListener_);
        } catch (Exception ex) {
        }
        return true;
    }

    /** 杀后台服务,退出程序 */
    public void exitSystem() {
        Intent service = new Intent();
        // The action is the package of the runtime subclass, not of BaseView, so the service
        // stopped depends on which activity calls this.
        service.setAction(getClass().getPackage().getName());
        // 停止服务
        stopService(service);
        System.exit(0);
    }

    /** 隐藏系统栏 */
    protected void hideSystemBar(Activity activity) {
        // Android accepts requestWindowFeature only before content is added, so callers must reach
        // this before setContentView.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /** 初始化一些对象 */
    public void initObject(Activity activity) {
        // Replaces the shared action stack, discarding earlier entries; the network feature is
        // chosen before screen size and widget classes are loaded, and the dialog table is reset
        // last.
        Component.ACTIONV = new Stack();
        UNITTESTFLAG = false;
        Utils.setPrint(activity);
        Utils.getAppName(activity);
        Utils.getPlatform(activity);
        Utils.readTextClolr(activity);
        openNetworkByModel(activity);/* 开启网络 */
        /** 隐藏标题栏 */
        hideSystemBar(activity);
        /** 屏幕高度，宽度 */
        Utils.calculateScreenSize(activity);
        /** 加载组件对应的类 */
        loadWidgetConfig();
        Component.DIALOGHASH = new HashMap();
    }

    /** 初始化离线包封装 */
    public void initOffline() {
        // 离线资源处理类初始化 OffStoreDownload
        OFFSTORED = new OffStoreDownload(BaseView.this);
        // 如果没有预处理任务标记;
        if (PackageManagerAndroid.ANDROIDDB != null
                && TextUtils.isEmpty(PackageManagerAndroid.ANDROIDDB.get("ISNEED_HANDLEPRERESOURCE"))) {
            // Runs only when the key-value store exists and holds no value, null or empty, for
            // ISNEED_HANDLEPRERESOURCE; otherwise the downloader is created but no pre-processing
            // starts.
            OFFSTORED.setNeedUpdateOfflinesAfterTls(false);
            // 启动预处理任务
            OFFSTORED.preResourcesHandle();
        }
    }

    /** 屏幕管理初始化 */
    protected void initScreenManager() {
        hideSystemBar(this);
    }

    /** 设置监听器 */
    public void listener() {
        // The listener is kept in a static, so each activity's onCreate replaces the one set by
        // the previous activity.
        LPAmap.locationListener_ = new AmapLocationListener(this); // 监听器内部方法根据具体业务决定实现
    }

    /**
     * It is used for camera
     */
    @Override
    protected void onActivityResult(int requestCode , int resultCode , Intent data) {
        // Only request code 1001 is forwarded; super is called for every request.
        if (1001 == requestCode) {
            if (cameraHandler_ != null) {
                Message msg = new Message();
                if (resultCode == RESULT_OK) {
                    msg.what = 1;
                    cameraHandler_.sendMessage(msg);
                } else {
                    msg.what = 2;
                    cameraHandler_.sendMessage(msg);
                }
            }
        }
        super.onActivityResult(requestCode , resultCode , data);
    }

    /** 生命周期系列方法 **/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /** 设置弹出键盘时不改变软键盘背景图 */
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        initScreenHeight(); // 初始化屏幕高度（错误兼容方案）
        Utils.initCustomerSecretKey(this);// 初始化秘钥
        // The manager must exist before onResume calls enableMyLocation, and listener() supplies
        // the listener it registers.
        LPAmap.locationManager_ = LocationManagerProxy.getInstance(this);
        listener();
    }

    @Override
    public void onDestroy() {
        // Clearing the shared action stack affects every activity; readers see null until
        // initObject runs again.
        Component.ACTIONV = null;
        // 离开此地图销亡所有定位请求
        if (LPAmap.locationManager_ != null) {
            LPAmap.locationManager_.removeUpdates(LPAmap.locationListener_);
            LPAmap.locationManager_.destory();
        }
        // With the manager null, later disableMyLocation calls do nothing and enableMyLocation
        // fails inside its catch.
        LPAmap.locationManager_ = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        disableMyLocation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        enableMyLocation();
    }

    /**
     * Kept per instance, so each activity measures once, on its first focus change, whether
     * gaining or losing focus.
     */
    private boolean screenMeasured;

    /**
     * 首次获得焦点时按可见区域计算屏幕高度
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (!screenMeasured) {
            Rect outRect = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The visible frame excludes the status bar, e.g. bottom 800 minus top 38 gives 762,
            // replacing the value from initScreenHeight.
            Component.SCREENHEIGHT = outRect.bottom - outRect.top;
            screenMeasured = true;
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /** 手机重新选择网络网络类型 */
    public void openNetworkByModel(Activity activity) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // With no usable active network, or with Wi-Fi active, no feature is requested.
            if (networkInfo == null || !networkInfo.isAvailable()) {
                // 没有可用网络
            } else {
                String name = networkInfo.getTypeName();
                networkInfo.getType();
                if (name.equalsIgnoreCase("wifi")) {
                } else {
                    NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();
                    if (allNetworkInfo != null) {
                        for (int i = 0; i < allNetworkInfo.length; i++) {
                            name = allNetworkInfo[i].getTypeName();
                            String currentApn = allNetworkInfo[i].getExtraInfo();
                            // This test runs before the connection state is checked. A network
                            // whose extra info contains ctnet or ctwap, or equals #777:CDMA,
                            // therefore wins even when not connected, and the scan stops at the
                            // first such entry.
                            if ((currentApn.indexOf("ctnet") != -1) || (currentApn.indexOf("ctwap") != -1)
                                    || currentApn.equalsIgnoreCase("#777:CDMA")) {
                                connectivityManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE , "*");
                                return;
                            }

                            // Otherwise the first connected network decides: a TD_HSDPA subtype or
                            // extra info containing wap requests wap, and anything else requests
                            // cmnet.
                            if (allNetworkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                                if (allNetworkInfo[i].getSubtypeName().equalsIgnoreCase("TD_HSDPA")
                                        || currentApn.contains("wap")) {
                                    // 代理
                                    connectivityManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE , "wap");
                                    // CONNECTYPE is set only in this branch; the other branches
                                    // leave its earlier value.
                                    HttpManager.CONNECTYPE = 1;
                                    return;
                                } else {
                                    // 非代理
                                    connectivityManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE , "cmnet");
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception during the scan is logged and ends it without further feature
            // requests.
            Utils.printException(e);
        }
    }
}
