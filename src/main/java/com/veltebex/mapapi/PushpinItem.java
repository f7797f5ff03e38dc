package com.veltebex.mapapi;

import android.graphics.drawable.Drawable;

/**
 * 自定义大头针类
 *  
 */
public class PushpinItem extends OverlayItem {

	/**
	 * Stays null until SetDrawable is called.
	 */
	private Drawable drawable = null;
	
	/** 大头针初始化，需要设置点击跳出来的字符串和图片
	 *  @param point 初始位置
	 * 	@param tips 点击大头针悬浮窗的附加文字
	 *  @param snippet 点击文字
	 */
	public PushpinItem(GeoPoint point, String tips, String snippet) {
		super(point, tips, snippet);
	}

	/** 获取大头针设置图片
	 *  @return 图片
	 */
	public Drawable GetDrawable() {
		return drawable;
	}

	/** 设置大头针图片
	 *  @param drawable 图片
	 */
	public void SetDrawable(Drawable drawable) {
		this.drawable = drawable;
	}
}
