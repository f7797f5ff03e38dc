/*
 * Holds a route segment's point list, its owning route and its length. The first and last points
 * are read from the ends of the list, which must be non-null and non-empty. getPoints returns the
 * stored list itself, and the neighbour and corner accessors return null.
 */
package com.veltebex.mapapi;

import java.util.List;

public class Segment
{
	protected List mLstShape = null;
	protected Route mRoute = null;

	protected int mLength = 0;

	public GeoPoint getFirstPoint()
	{
		return (GeoPoint) mLstShape.get(0);
	}
	
	public GeoPoint getLastPoint()
	{
		return (GeoPoint) mLstShape.get(mLstShape.size() - 1);
	}
	
	public GeoPoint getLowerLeftPoint()
	{
		return null;
	}
	
	public Segment getNext()
	{
		return null;
	}
	
	public List getPoints()
	{
		return mLstShape;
	}
	
	public Segment getPrev()
	{
		return null;
	}
	
	public GeoPoint getUpperRightPoint()
	{
		return null;
	}

}
