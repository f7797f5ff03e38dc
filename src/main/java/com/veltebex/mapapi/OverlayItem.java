/*
 * Holds one marker's point, title, snippet and drawable; the fields have package access, so
 * classes in the same package can read and set them without the accessors.
 */
package com.veltebex.mapapi;

import android.graphics.drawable.Drawable;

/**
 * ItemizedOverlay 上的一个标注点：位置、标题、说明和标记图片（未设置时由图层填入默认图片）。
 */
public class OverlayItem {
	GeoPoint mGeoPoint;
	String mTitle;
	String mSnippet;
	Drawable mMarker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mGeoPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mGeoPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	/** 标记图片，不分状态；可能为 null */
	public Drawable getMarker(int stateBitset) {
		return mMarker;
	}

	public void setMarker(Drawable marker) {
		mMarker = marker;
	}
}
