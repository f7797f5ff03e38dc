package com.veltebex.mapapi;

import android.graphics.Point;

/**
 * Converts between screen pixels and geographic coordinates for the current map view.
 */
public interface Projection {

	/** Converts the given pixels location on the screen to a geographic coordinates.
	 *
	 *  @param x the x coordinate, in pixels, on the screen with origin (0,0) at the top-left corner
	 *          of the screen
	 *  @param y the y coordinate, in pixels, on the screen with origin (0,0) at the top-left corner
	 *          of the screen
	 *  @return the corresponding coordinates
	 */
	public GeoPoint fromPixels(int x, int y);

	/** Converts a distance measured in meters at the equator to a distance measured in pixels at
	 *  the current zoom level. 
	 *
	 *  @param meters the arc-distance measured in meters
	 *  @return the equivalent distance measured in pixels
	 */
	public float metersToEquatorPixels(float meters);

	/** Converts the given {@link GeoPoint} to pixels on the screen.
	 *
	 *  @param in a {@link GeoPoint} to be converted to screen coordinates
	 *  @param out the converted pixel coordinates of the screen, with origin (0,0) at the top-left
	 *          corner of the screen
	 *  @return the converted {@link Point}
	 */
	public Point toPixels(GeoPoint in, Point out);
}
