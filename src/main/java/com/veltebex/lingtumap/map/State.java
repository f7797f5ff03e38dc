/*
 * Holds the map's view state: the centre longitude and latitude, an integer scale, and the screen
 * size. Its methods keep the scale between SCALE_MIN and SCALE_MAX and turn the centre into a
 * pixel offset. Callers read public fields such as mScale, mWidth and mHeight directly, so
 * changing them changes what the projection and the traffic refresh compute.
 */
package com.veltebex.lingtumap.map;

import android.util.Log;

import com.veltebex.lingtumap.constants.Constant;
import com.veltebex.mapapi.MapView;

public class State {
	protected static State singleton = null;
	public int mCenterLat;
	public int mCenterLng;
	/**
	 * A value of -1 means the size is not yet set. zoomToRect divides by mWidth and mHeight, so
	 * the size must be set first, as the six-argument constructor does.
	 */
	public int mHeight = -1;
	public int mPreCenterLng;
	public int mPreScale;
	public int mPremCenterLat;
	public int mScale = 10;
	public int mWidth = -1;
	public int spaceZoom = 1;

	protected State() {

	}

	public State(int width, int height, int left, int right,
			int bottom, int top) {
		this.mWidth = width;
		this.mHeight = height;
		zoomToRect(left, right, bottom, top);
	}

	public static synchronized State getSingleton() {
		if (singleton == null) {
			singleton = new State();
		}
		return singleton;
	}

	public void changeCenter(int centerLng, int centerLat) {
		this.mCenterLng = centerLng;
		this.mCenterLat = centerLat;
	}

	public void copyFrom(State other) {
		this.mCenterLng = other.mCenterLng;
		this.mCenterLat = other.mCenterLat;
		this.mScale = other.mScale;
		this.mWidth = other.mWidth;
		this.mHeight = other.mHeight;
	}

	/**
	 * Compares only the fields that copyFrom copies. The mPre fields and spaceZoom are ignored.
	 */
	public boolean equals(State other) {
		boolean i;
		if ((this.mCenterLng == other.mCenterLng)
				&& (this.mCenterLat == other.mCenterLat)
				&& (this.mScale == other.mScale)
				&& (this.mWidth == other.mWidth)
				&& (this.mHeight == other.mHeight))
			i = true;
		else
			i = false;
		return i;
	}

	public double[] getOffset(double unitsPerPel) {
		return new double[] { -this.mCenterLng / unitsPerPel,
				this.mCenterLat / unitsPerPel };
	}

	public double[] getOffsetM(double unitsPerPel) {
		// Same as getOffset, except that the centre is first passed through toMercatorTransform
		// before dividing.
		int[] mercator = GridMapNamingDirectory.toMercatorTransform(
				this.mCenterLng, this.mCenterLat);
		return new double[] { -mercator[0] / unitsPerPel,
				mercator[1] / unitsPerPel };
	}

	public int getPixelOfMeter(float meters) {
		return (int) (MapView.GRID_DIA_LENGTH_PELS * meters
				/ GridMapNamingDirectory.getLatLonEachPngM(this.mScale));
	}

	public void setState(int scale, int centerLng, int centerLat) {
		Log.v("bb", "setState---------------------" + this.mScale);
		// Only the scale is clamped; the centre is stored as given.
		if (scale < Constant.SCALE_MIN)
			scale = Constant.SCALE_MIN;
		if (scale > Constant.SCALE_MAX)
			scale = Constant.SCALE_MAX;

		this.mScale = scale;
		this.mCenterLng = centerLng;
		this.mCenterLat = centerLat;
	}

	public boolean zoomIn() {
		this.mScale += this.spaceZoom;
		boolean bool = true;

		// Returns false on the step that reaches SCALE_MAX. zoomOut, by contrast, returns false
		// only after going below SCALE_MIN.
		if (this.mScale >= Constant.SCALE_MAX) {
			this.mScale = Constant.SCALE_MAX;
			bool = false;
		}
		return bool;
	}

	public boolean zoomOut() {
		this.mScale -= this.spaceZoom;
		boolean bool = true;
		if (this.mScale < Constant.SCALE_MIN) {
			this.mScale = Constant.SCALE_MIN;
			bool = false;
		}
		return bool;
	}

	public void zoomToRect(int left, int right, int bottom, int top) {
		// The midpoint of left and right is stored as longitude, and the midpoint of bottom and top
		// as latitude.
		this.mCenterLng = ((left + right) / 2);
		this.mCenterLat = ((bottom + top) / 2);
		// Integer division picks the power of two. A span of 700 units on a screen 100 pixels wide
		// gives 700/100 = 7, and log2(1 + 7) = 3, so the scale is 3 before clamping. The larger of
		// the width and height results wins.
		int i = (int) (Math.log(1.0D + (right - left) / this.mWidth)
				/ Math.log(2.0D));
		int j = (int) (Math.log(1.0D + (top - bottom) / this.mHeight)
				/ Math.log(2.0D));
		if (i >= j)
			this.mScale = i;
		else
			this.mScale = j;

		if (this.mScale < Constant.SCALE_MIN)
			this.mScale = Constant.SCALE_MIN;

		if (this.mScale > Constant.SCALE_MAX)
			this.mScale = Constant.SCALE_MAX;
	}
}
