package com.zalnolia.luafuction;

import android.os.Looper;

import com.zalnolia.tools.ui.Component;

import org.keplerproject.luajava.LuaState;
import org.keplerproject.luajava.LuaStateFactory;

/**
 * 控制lua脚本的库
 */
public class LuaLib {

	// LuaAccelerometer加速传感器
	public LuaAccelerometer accelerometer_;
	// LuaAnimation动画
	LuaAnimation laa_;
	// LuaAudio音频
	public LuaAudio la_;
	// LuaDatabase数据库
	LuaDatabase ldb_;
	// LuaDocument文档
	LuaDocument ld_;
	// LuaFile文件
	public LuaFile lf_;
	// LuaGesture手势
	LuaGesture lg_;
	// LuaHTTP 网络访问
	LuaHTTP lhttp_;
	// LuaJson拓展类
	LuaJson lj_;
	// LuaHistory记录
	LuaHistory lh_;
	// LuaLocation
	LuaLocation ll_;
	// LuaSystem系统
	LuaSystem lsystem_;
	// LuaUtility公用
	LuaUtility lu_;
	// LuaScreen屏幕
	LuaScreen ls_;
	// LuaTimer定时器
	LuaTimer lt_;
	// LuaPrint 打印
	LuaPrint lp_;
	// LuaTransition转变
	LuaTransition ltt_;
	// LuaVideo视频
	public LuaVideo lv_;
	// LuaWindow窗口
	LuaWindow lw_;

	/**
	 * 初始化全局库，以Java类的形式
	 */
	public LuaLib() {
		// 非主线程需先准备Looper
		if (Looper.myLooper() == null) {
			// Looper.prepare is skipped on a thread that already has a Looper, such as the main
			// thread. Calling prepare twice on the same thread throws.
			Looper.prepare();
		}

		// Each LuaLib replaces the shared Lua state, so bindings made on an earlier state are not
		// carried over.
		Component.LUASTATE = LuaStateFactory.newLuaState();

		Component.LUASTATE.openLibs();
		// 重启垃圾回收
		Component.LUASTATE.gc(LuaState.LUA_GCRESTART, 0);

		// Each constructor registers its own Lua globals on the new state. Only the accelerometer
		// instance is kept.
		new LuaDocument();
		new LuaDeviceInfo();
		new LuaWindow();
		new LuaMap();
		new LuaAGPS();
		new LuaScreen();
		new LuaDatabase();
		new LuaUtility();
		new LuaSecrecy();
		new LuaLocation();
		new LuaHistory();
		new LuaOffline();
		new LuaHTTP();
		new LuaAudio();
		new LuaTimer();
		new LuaSystem();
		new LuaFile();
		new LuaJson();
		accelerometer_ = new LuaAccelerometer();
		new LuaVideo();
		new LuaAnimation();
		new LuaTransition();
		new LuaPrint();
		new LuaGesture();
		new LuaGPS();
		new LuaContact();
		new LuaSelect();
		new LuaPhoto();
		new LuaFenvetix();
		new LuaWXShare(); // 微信分享功能
		new LuaQQShare(); // qq分享功能
	}
}
