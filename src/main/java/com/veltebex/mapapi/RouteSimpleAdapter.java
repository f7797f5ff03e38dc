/*
 * Adapts a list of route items for a route overlay. Each item is a Map that supplies a GeoPoint
 * and three texts. The first item is drawn with a start marker, the last with an end marker and
 * the rest with a transfer marker, and the marker sizes follow the same rule. getPopupView
 * inflates a new view for each call and fills it with the item's texts. Clicks on that view reach
 * the registered PopupClickListener through PopupViewClickListener.
 */
package com.veltebex.mapapi;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/**
 * @ClassName:RouteSimpleAdapter
 * @Description:导航路线适配器
 */
public class RouteSimpleAdapter extends RouteBaseAdapter {
	/** 弹出框点击事件监听器 */
	PopupClickListener popupClickListener;


	/**
	 * Holds the point last returned by getItemGeopoint.
	 */
	private GeoPoint geoPoint = null;
	private Drawable startMarker = null;
	private Drawable endMarker = null;
	private Drawable transferMarker = null;

	/**
	 * Pixel sizes of the decoded marker bitmaps; a size stays 0 when its asset cannot be opened.
	 */
	private int startMarkerHeight;
	private int startMarkerWidth;
	private int endMarkerHeight;
	private int endMarkerWidth;
	private int transferMarkerHeight;
	private int transferMarkerWidth;

	/**
	 * Each element is a Map with a GeoPoint under geoPointKey and String values under the
	 * textKeys.
	 */
	private ArrayList items;
	MapActivity activity;
	private LayoutInflater inflater;
	/** 路线点坐标KEY */
	private String geoPointKey;
	/**
	 * Paired by position: textKeys[i] supplies the text for the view whose id is textViewIds[i];
	 * getPopupView reads only the first three pairs.
	 */
	private String textKeys[];
	private int textViewIds[];
	private int layoutId;
	
	/**
	 *为路线数据与视图视图搭建一个桥梁
	 */
	public RouteSimpleAdapter(
			MapActivity activity, 
			ArrayList items,  
			int layoutId,
			String[] textkeys,
			int[] textViewIds, 
			String geoPointKey) 
	{
		this.items = items;
		this.activity = activity;
		this.layoutId = layoutId;
		// 获取布局管理者
		inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The arrays are copied so that later changes to the caller's arrays do not reach the
		// adapter.
		this.textKeys = new String[textkeys.length];
		this.textViewIds = new int[textViewIds.length];
		// 将参数数组数据拷贝到新数组中
		System.arraycopy(textkeys, 0, this.textKeys, 0, textkeys.length);
		System.arraycopy(textViewIds, 0, this.textViewIds, 0, textViewIds.length);
		this.geoPointKey = geoPointKey;
		// Each marker is loaded from the assets in its own try block, so an asset that fails to
		// open leaves only that marker null and its sizes 0.
		try {
			this.startMarker = new BitmapDrawable(BitmapFactory.decodeStream(this.activity.getAssets().open("lt_bus_start.png")));
			this.startMarkerHeight = BitmapFactory.decodeStream(this.activity.getAssets().open("lt_bus_start.png")).getHeight();
			this.startMarkerWidth = BitmapFactory.decodeStream(this.activity.getAssets().open("lt_bus_start.png")).getWidth();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			this.endMarker = new BitmapDrawable(BitmapFactory.decodeStream(this.activity.getAssets().open("lt_bus_end.png")));
			this.endMarkerHeight = BitmapFactory.decodeStream(this.activity.getAssets().open("lt_bus_end.png")).getHeight();
			this.endMarkerWidth = BitmapFactory.decodeStream(this.activity.getAssets().open("lt_bus_end.png")).getWidth();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			this.transferMarker = new BitmapDrawable(BitmapFactory.decodeStream(this.activity.getAssets().open("lt_bus_transferpoint.png")));
			this.transferMarkerHeight = BitmapFactory.decodeStream(this.activity.getAssets().open("lt_bus_transferpoint.png")).getHeight();
			this.transferMarkerWidth = BitmapFactory.decodeStream(this.activity.getAssets().open("lt_bus_transferpoint.png")).getWidth();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int index)
	{
		return items.get(index);
	}
	
	@Override
	public GeoPoint getItemGeopoint(int index) {
		geoPoint = (GeoPoint) ((Map) items.get(index)).get(geoPointKey);
		return geoPoint;
	}

	@Override
	public Drawable getMarker(int index)
	{
		Drawable drawable = null;
		// Index 0 is checked first, so a one-item route gets the start marker; with 4 items, index
		// 0 is start, 1 and 2 are transfer and 3 is end.
		if (index == 0) {
			drawable = this.startMarker;
		}
		else if (index == items.size() - 1) {
			drawable = this.endMarker;
		}
		else {
			drawable = this.transferMarker;
		}
		return drawable;
	}

	@Override
	public int getMarkerHeight(int index)
	{
		// Uses the same index rule as getMarker, so the height matches the drawable returned for
		// that index.
		int height = 0;
		if (index == 0) {
			height = this.startMarkerHeight;
		}
		else if (index == items.size() - 1) {
			height = this.endMarkerHeight;
		}
		else {
			height = this.transferMarkerHeight;
		}
		return height;
	}

	@Override
	public int getMarkerWidth(int index)
	{
		// Same index rule as getMarker, so the width matches the chosen drawable.
		int width = 0;
		if (index == 0) {
			width = this.startMarkerWidth;
		}
		else if (index == items.size() - 1) {
			width = this.endMarkerWidth;
		}
		else {
			width = this.transferMarkerWidth;
		}
		return width;
	}

	@Override
	public View getPopupView(int index)
	{
		// 加载布局文件
		View popupView = inflater.inflate(layoutId , null);
		// The layout must contain all three view ids, and each item must map the first three text
		// keys to String values, or the lookup or cast fails.
		TextView tv1 = (TextView) popupView.findViewById(textViewIds[0]);
		TextView tv2 = (TextView) popupView.findViewById(textViewIds[1]);
		TextView tv3 = (TextView) popupView.findViewById(textViewIds[2]);
		tv1.setText((String) ((Map) items.get(index)).get(textKeys[0]));
		tv2.setText((String) ((Map) items.get(index)).get(textKeys[1]));
		tv3.setText((String) ((Map) items.get(index)).get(textKeys[2]));
		// Each inflated view gets a new listener that reads popupClickListener at click time, so a
		// callback registered later still takes effect.
		popupView.setOnClickListener(new PopupViewClickListener(this));
		return popupView;
	}

	/**
	 * 注册弹出框点击事件回调
	 */
	public void registerPopupViewClickListner(PopupClickListener listener) {
		// Replaces any earlier callback; only one is kept.
		this.popupClickListener = listener;
	}

	/**
	 * 注销弹出框点击事件回调
	 */
	public void unregisterPopupViewClickListner() {
		this.popupClickListener = null;
	}

}
