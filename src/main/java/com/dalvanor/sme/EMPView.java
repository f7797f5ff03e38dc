/*
 * Main activity of the app. onCreate publishes this activity and a new LPMid in static fields,
 * runs the engine and offline setup, registers the Lua global library and creates the two SDK
 * handles from APP_ID. In development mode it then shows IPLayout; otherwise it shows the local
 * home page from main.xml. The back key is routed to a Lua function kept in LuaWindow.keyHash_,
 * and links are routed through mid_. The request, task and widget fields are static, so they are
 * shared process-wide rather than held per instance.
 */
package com.dalvanor.sme;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.fenvetix.android.swiper.SwiperController;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.zalnolia.specialwidget.LPPhoto;
import com.zalnolia.luafuction.LuaLib;
import com.zalnolia.luafuction.LuaWindow;
import com.zalnolia.tools.httpconnect.WaitDialog;
import com.zalnolia.tools.ui.AtomParser;
import com.zalnolia.tools.ui.BaseView;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaObject;

import unnamed.LoadLocalHtmlRunnable;

/**
 * 主界面Activity：启动引擎，显示本地首页，处理链接与返回键
 */
public class EMPView extends BaseView {

    /** 本地首页 */
    public static final String MAIN_XML = "main.xml";

    /**
     * Set anew by every onCreate, so it always refers to the middle layer of the most recently
     * created activity.
     */
    public static LPMid mid_;
    /** 正在进行的请求 */
    public static Vector<String> requestArr_ = new Vector<String>();
    public static List<WaitDialog.Task> taskList = new ArrayList<WaitDialog.Task>();
    /**
     * Pairs each pending task in taskList with a name; a task that was never put in the map looks
     * up as null.
     */
    public static Map<WaitDialog.Task, String> taskNameList = new HashMap<WaitDialog.Task, String>();
    /** 当前获得焦点的滚动/输入控件 */
    public static View lpsv_;
    public static SwiperController swiperController;
    public static boolean isFirstInitSwiper_;
    public static IWXAPI api;
    public static String APP_ID = "";
    public static Tencent qqTen;

    public byte[] keyTemp_;
    public byte[] ivTemp_;
    /** "0" 表示未登录 */
    public String loginStatus_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any initialization step, so this activity is already reachable through
        // ConfigManager while the steps below run.
        ConfigManager.currentView_ = this;
        initObject(this);
        // The instance is created before LPMid.init and initLightPoleApp run, since both of them
        // work with this activity.
        mid_ = new LPMid(this);
        LPMid.init(this);
        // A failure in app initialization is only logged; startup goes on to the offline setup and
        // the first screen.
        try {
            mid_.initLightPoleApp(this);
        } catch (Exception e) {
            Utils.printException(e);
        }
        initOffline();
        // 注册lua全局库
        new LuaLib();
        // Both SDK handles are built from APP_ID, which stays empty unless it is assigned before
        // onCreate runs.
        api = WXAPIFactory.createWXAPI(this, APP_ID);
        qqTen = Tencent.createInstance(APP_ID, this);
        // 开发模式下先选择服务器地址
        if (Utils.isDevelopmentMode()) {
            // In development mode the home page is not read here; IPLayout is shown in its place.
            setContentView(new IPLayout(this));
        } else {
            readMainXml();
        }
    }

    /** 返回键交给页面的lua处理，没有处理时提示退出 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // keyHash_ can be null before any page registers keys, and that case is treated the
            // same as having no handler.
            LuaObject backspace = LuaWindow.keyHash_ == null ? null : LuaWindow.keyHash_.get("backspace");
            if (backspace != null) {
                try {
                    backspace.call(null, 0);
                } catch (LuaException e) {
                    Utils.printException(e);
                }
            } else {
                LPMid.exitSystem(this);
            }
            // The back key is consumed in both branches, so the default back handling of the
            // activity never runs for it.
            return true;
        }
        // Every other key goes to BaseView.
        return super.onKeyDown(keyCode, event);
    }

    /** 相册选图的结果Intent留给LPPhoto，再由BaseView通知cameraHandler_ */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Utils.REQUEST_CODE_CAMERA) {
            // The Intent is stored before super, so it is already in place when BaseView reacts;
            // it can be null when the picker returns no data.
            LPPhoto.albumData = data;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** 读取并显示本地首页 */
    public void readMainXml() {
        try {
            String xml = Utils.readResFileForStr(MAIN_XML);
            // The text is first HTML-unescaped, then has special characters replaced, and is then
            // SAX-parsed into the page by AtomParser.
            Xml.parse(Utils.insteadOfSpecillCharacter(Utils.unescapeHTML(xml), true), new AtomParser(this, 0));
            // Rendering is posted to the UI thread only after a successful parse; a read or parse
            // exception is logged and nothing is shown.
            runOnUiThread(new LoadLocalHtmlRunnable(null, this));
        } catch (Exception e) {
            Utils.printException(e);
        }
    }

    /** 弹出软键盘 */
    public void showSoft() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput shows the keyboard when it is hidden and hides it when it is shown, so
        // calling this twice undoes the first call.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /** 按加密方式加密表单值 */
    public String encryptValue(String encryptMode, String value, String name, WaitDialog.Task task) throws Exception {
        // Any exception thrown by Component propagates to the caller.
        return Component.encryptValue(encryptMode, value, task);
    }

    @Override
    public void dealWithLink(String path, BaseView bv) {
        // Links are always handled with this activity as the view, whatever bv is passed in.
        mid_.cgbUtils.dealWithLink(path, this);
    }
}
