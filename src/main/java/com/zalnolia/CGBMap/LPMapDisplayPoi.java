/*
 * Wraps an LPMapPoint, delegating location queries to it, and adds a display index that stays 0
 * until setDisplayIndex is called.
 */
package com.zalnolia.CGBMap;

public class LPMapDisplayPoi implements LPMapPointInterface {

	public LPMapDisplayPoi(LPMapPoint p) {
		this.poi_ = p;
	}
	private int displayIndex_;
	public void setDisplayIndex(int idx) { displayIndex_=idx; }
	public int getDisplayIndex() { return displayIndex_; }
	
	final LPMapPoint poi_;
	
	@Override
	public int lon() { return poi_.lon(); }
	@Override
	public int lat() { return poi_.lat(); }
	@Override
	public boolean hasLocation() { return poi_.hasLocation(); }
	
}
