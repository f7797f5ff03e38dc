/*
 * Wheel with the map-style background and centre highlight, its text size taken from the screen
 * width: SCREENWIDTH 720 gives 720 / 18 = 40, and a width of 0 keeps the inherited size.
 */
package com.zalnolia.specialwidget;

import android.content.Context;

import com.dalvanor.sme.R;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.WheelView;

/**
 * 省/市滚轮 (Select 的 type="double"): 地图样式的背景与选中框, 字号按半屏宽的滚轮取.
 */
public class WView extends WheelView {

	public WView(Context context) {
		super(context);
		setBackgroundResource(R.drawable.mapwheel_bg);
		centerDrawable_ = getResources().getDrawable(R.drawable.mapwheel_val);
		// 半屏宽约放下 8 个汉字 (最长的省名)
		if (Component.SCREENWIDTH > 0)
			setTextSize(Component.SCREENWIDTH / 18);
	}
}
