/*
 * Shows a fixed set of PushpinItem objects with one marker image; the list is copied at
 * construction and populate lets the base overlay read it through size and createItem.
 */
package com.veltebex.mapapi;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * 大头针GeoPoint的集合图层
 * 
 * 
 */
public class PushpinOverlay extends ItemizedOverlay {

	/**
	 * 该图层存放PushpinItem
	 */
	private List items = new ArrayList();

	/** 大头针图层初始化
	 *  @param marker 大头针的图片
	 * 	@param items 大头针集合
	 */
	public PushpinOverlay(Drawable marker, List items) {
		super(marker);
		this.items.addAll(items);
		populate();
	}

	@Override
	protected PushpinItem createItem(int i) {
		return (PushpinItem) items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

}
