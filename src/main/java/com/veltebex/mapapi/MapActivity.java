package com.veltebex.mapapi;

import android.app.Activity;

/**
 * 承载 MapView 的 Activity：MapView 以它为 Context（取资源、窗口尺寸、首选项和布局服务）。
 */
public abstract class MapActivity extends Activity {
}
